package com.dalrerex.scheduleapp.ui.mypdfs

/**
 * A past-month activation awaiting confirmation: the revision to activate, its employee
 * and its period.
 */
data class PendingPastMonthActivation(
    val revisionId: String,
    val employeeId: String,
    val period: String,
)
