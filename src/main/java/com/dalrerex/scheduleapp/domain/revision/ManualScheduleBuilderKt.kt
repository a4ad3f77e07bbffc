@file:JvmName("ManualScheduleBuilderKt")

package com.dalrerex.scheduleapp.domain.revision

import java.util.UUID

/**
 * Resolves the employee_id to record in a manual employee block.
 *
 * Returns [EmployeeIdentity.employeeId] of [existingIdentity] when present; otherwise mints a
 * fresh `"manual-employee-<uuid>"`.
 */
fun resolveManualEmployeeId(existingIdentity: EmployeeIdentity?): String =
    existingIdentity?.employeeId ?: "manual-employee-${UUID.randomUUID()}"
