/*
 * Holds the result of a QR check: validity, reference, parties, amount fields and message.
 */
package com.ixdania.pocket.data

data class QrVerifyResult(
    val valid: Boolean,
    val ref: String,
    val corridor: String,
    val currency: String,
    val ttcMinor: String,
    val seal: String,
    val seller: String,
    val buyer: String,
    val message: String
)
