/*
 * Holds one immutable result that groups jurisdiction details, seller and counterparty tax
 * identifiers, fiscal amounts, a statutory artifact, a QR packet and compliance alerts.
 */
package com.ixdania.pocket.data

/**
 * As a data class, equals and copy cover all thirteen constructor fields, so two results are equal
 * only when every field is equal.
 */
data class ScanTalkResult(
    val jurisdiction: String,
    val corridor: String,
    val statute: String,
    val authorityPortal: String,
    val sellerTaxId: String,
    val counterpartyName: String,
    val counterpartyTaxId: String,
    val description: String,
    val amounts: FiscalAmounts,
    val artifact: StatutoryArtifact,
    val fiscLink: FiscLinkQrPacket,
    val complianceAlerts: List<ComplianceAlert>,
    val complianceNotice: String,
)
