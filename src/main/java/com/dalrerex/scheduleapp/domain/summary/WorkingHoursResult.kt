/*
 * Pairs a total of working hours with the number of days that stayed unresolved.
 */
package com.dalrerex.scheduleapp.domain.summary

data class WorkingHoursResult(
    val totalHours: Double,
    val unresolvedDayCount: Int,
)
