/*
 * Holds one generated statutory document: format, reference, payload and applicability.
 */
package com.ixdania.pocket.data

data class StatutoryArtifact(
    val formatId: String,
    val formatLabel: String,
    val docRef: String,
    val payload: String,
    val filename: String = "",
    val applicable: Boolean = true,
)
