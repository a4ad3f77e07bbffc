/*
 * Sealed two-case result: Found carries the matched PreparedEmployeeDto, NotFound carries nothing.
 */
package com.dalrerex.scheduleapp.domain.revision

sealed interface EmployeeNameMatchResult {
    data class Found(val employee: PreparedEmployeeDto) : EmployeeNameMatchResult
    data object NotFound : EmployeeNameMatchResult
}
