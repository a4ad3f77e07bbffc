package com.dalrerex.scheduleapp.domain.dualmonth

import kotlinx.serialization.Serializable

/**
 * A pending fallback notice about the two-month layout, made of the reason for the fallback and
 * its consequence.
 */
@Serializable
data class DualMonthFallbackNotice(
    val reason: String,
    val consequence: String,
)
