/*
 * Immutable portal lookup result; the secondary label and URL default to null.
 */
package com.ixdania.pocket.data

data class OfficialPortalHandoff(
    val countryCode: String,
    val primaryLabel: String,
    val primaryUrl: String,
    val secondaryLabel: String? = null,
    val secondaryUrl: String? = null,
    val signingNote: String
)
