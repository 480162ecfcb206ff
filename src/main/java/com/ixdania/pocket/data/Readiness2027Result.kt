/*
 * Carries one country's readiness report: deadline, mandate, requirements, gaps and a recommended
 * tier with price and quota.
 */
package com.ixdania.pocket.data

data class Readiness2027Result(
    val country: String,
    val currency: String,
    val deadline: String,
    val mandate: String,
    val keyRequirements: List<String>,
    val readinessGaps: List<String>,
    val recommendedTier: String,
    val tierPrice: Int,
    val tierQuotaDocs: Int
)
