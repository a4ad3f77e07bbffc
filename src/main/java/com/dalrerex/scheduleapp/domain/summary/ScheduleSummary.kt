package com.dalrerex.scheduleapp.domain.summary

/** A pay period's informational summary. `normHours`/`overtimeHours` may be null. */
data class ScheduleSummary(
    val employeeDisplayName: String,
    val period: String,
    val normHours: Double?,
    val overtimeHours: Double?,
    val workingDays: List<Int>,
    val daysOff: List<Int>,
)
