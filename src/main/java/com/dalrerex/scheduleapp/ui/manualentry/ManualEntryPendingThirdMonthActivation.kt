package com.dalrerex.scheduleapp.ui.manualentry

/**
 * Pending confirmation for activating a third manual entry month, describing the month that would be dropped.
 */
data class ManualEntryPendingThirdMonthActivation(
    val droppedRevisionId: String,
    val droppedEmployeeId: String,
    val droppedPeriod: String,
)
