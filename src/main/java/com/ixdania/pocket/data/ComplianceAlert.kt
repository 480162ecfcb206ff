/*
 * Carries one compliance finding: its severity, code, message and suggested correction.
 */
package com.ixdania.pocket.data

data class ComplianceAlert(
    val severity: String,
    val code: String,
    val message: String,
    val correction: String
)
