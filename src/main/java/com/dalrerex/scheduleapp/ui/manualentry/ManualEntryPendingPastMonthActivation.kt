package com.dalrerex.scheduleapp.ui.manualentry

/**
 * Pending confirmation for activating a manual entry for a past month.
 */
data class ManualEntryPendingPastMonthActivation(
    val period: String,
)
