/*
 * Holds an account's email, tier, document quota, paid flag and label.
 */
package com.ixdania.pocket.data

data class AccountStatusResult(
    val email: String,
    val tier: String,
    val quotaDocs: Int,
    val isPaid: Boolean,
    val label: String
)
