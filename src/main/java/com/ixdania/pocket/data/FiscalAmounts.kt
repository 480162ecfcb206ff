/*
 * Groups one set of fiscal amounts as display strings, alongside their currency, decimal count and
 * rates.
 */
package com.ixdania.pocket.data

/**
 * The invariant flag is stored as given; nothing here computes it.
 */
data class FiscalAmounts(
    val currency: String,
    val decimals: Int,
    val htFormatted: String,
    val vatFormatted: String,
    val stampFormatted: String,
    val ttcFormatted: String,
    val withholdingFormatted: String,
    val netPayableFormatted: String,
    val vatRatePercent: String,
    val withholdingRatePercent: String,
    val mathInvariantVerified: Boolean,
)
