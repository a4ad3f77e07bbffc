package com.dalrerex.scheduleapp.ui.compare

/**
 * A pending next-month activation, tagged with the dropped record's own identity so it only
 * applies to that specific record.
 */
data class PendingDropNextActivation(
    val droppedRevisionId: String,
    val droppedEmployeeId: String,
    val droppedPeriod: String,
)
