package com.dalrerex.scheduleapp.domain.dualmonth

import kotlinx.serialization.Serializable

/**
 * The two-month-calendar preferences.
 */
@Serializable
data class DualMonthPreferences(
    /** The user's two-month-layout toggle. */
    val enabled: Boolean = false,
    /** Whether the prompt has already been shown. */
    val promptShown: Boolean = false,
    /** A pending fallback notice, if there is one. */
    val pendingFallbackNotice: DualMonthFallbackNotice? = null,
)
