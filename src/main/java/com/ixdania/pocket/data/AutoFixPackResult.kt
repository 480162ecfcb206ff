/*
 * Bundles the outcome of an auto-fix pass: corrected text, fix count, formatted savings and
 * artifacts, two of which may be null.
 */
package com.ixdania.pocket.data

data class AutoFixPackResult(
    val corridor: String,
    val correctedText: String,
    val fixesAppliedCount: Int,
    val whtSavedFormatted: String,
    val sellerArtifact: StatutoryArtifact,
    val buyerMirrorArtifact: StatutoryArtifact?,
    val whtCertificateArtifact: WhtRecoveryCertificate?,
    val cabinetHandoffMessage: String,
    val updatedSlip: ScanTalkResult
)
