/*
 * Holds one audit outcome as an immutable value, with money amounts already rendered as text
 * rather than kept as numbers.
 */
package com.ixdania.pocket.data

/**
 * Generated equality and copy cover every field, including the full XML content.
 */
data class FirewallAuditResult(
    val auditId: String,
    val corridor: String,
    val corridorLabel: String,
    val treaty: String,
    val currency: String,
    val netAmountFormatted: String,
    val whtSavedFormatted: String,
    val issues: List<ComplianceAlert>,
    val xmlStandard: String,
    val xmlFilename: String,
    val xmlContent: String,
    val plainTextReply: String,
    val docsUsed: Int,
    val freeLimit: Int,
    val paywalled: Boolean,
    val upgradeUrl: String,
)
