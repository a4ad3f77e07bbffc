/*
 * Dual-month gate state: an enabled flag, dialog visibility and an optional pending fallback
 * notice, all off or absent by default.
 */
package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

internal data class DualMonthGateUiState(
    val enabled: Boolean = false,
    val dialogVisible: Boolean = false,
    val pendingFallbackNotice: DualMonthFallbackNotice? = null,
)
