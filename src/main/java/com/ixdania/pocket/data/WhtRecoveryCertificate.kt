/*
 * Carries the recovery certificate fields, which the pack parser creates only when applicable is
 * true.
 */
package com.ixdania.pocket.data

data class WhtRecoveryCertificate(
    val applicable: Boolean,
    val corridor: String,
    val basis: String,
    val whtSavedMinor: String,
    val whtSavedFormatted: String,
    val tejWithholdingFormatted: String,
    val filename: String,
    val payload: String,
)
