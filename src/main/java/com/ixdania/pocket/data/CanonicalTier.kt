/*
 * Describes one pricing tier, with price and quota kept as display text.
 */
package com.ixdania.pocket.data

data class CanonicalTier(
    val id: String,
    val name: String,
    val priceDisplay: String,
    val quotaDocs: String,
    val summary: String,
    val checkoutUrl: String
)
