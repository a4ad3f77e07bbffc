/*
 * One approved schedule day with its display fields, accepted value and that value's source.
 */
package com.dalrerex.scheduleapp.domain.revision

import java.time.LocalDate

data class ApprovedDayCell(
    val date: LocalDate,
    val dayOfMonth: Int,
    val weekdayLabel: String,
    val acceptedValue: String,
    val provenance: DayCellProvenance,
)
