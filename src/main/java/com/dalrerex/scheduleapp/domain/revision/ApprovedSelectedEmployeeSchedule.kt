package com.dalrerex.scheduleapp.domain.revision

/**
 * The employee schedule view model — one selected employee's days, resolved values, and NORM, all from
 * already-staged local data (see [ApprovedScheduleLoader]).
 */
data class ApprovedSelectedEmployeeSchedule(
    val revisionId: String,
    val employeeId: String,
    val employeeDisplayName: String,
    val period: String,
    val days: List<ApprovedDayCell>,
    val normRawValue: String,
    val activationSource: ActivationSource,
)
