/*
 * Pairs an employee id with a display name as one serializable value.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeIdentity(
    val employeeId: String,
    val employeeDisplayName: String,
)
