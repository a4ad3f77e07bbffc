package com.dalrerex.scheduleapp.domain.revision

/**
 * A minimal identifier pair for a confirmed employee: id and display name.
 */
data class ConfirmedEmployee(
    val employeeId: String,
    val employeeDisplayName: String,
)
