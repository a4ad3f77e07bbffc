/*
 * Holds one parsed schedule day: its date, weekday label, raw text and blank flag.
 */
package com.dalrerex.scheduleapp.domain.revision

import java.time.LocalDate

data class ParsedDayCell(
    val date: LocalDate,
    val dayOfMonth: Int,
    val weekdayLabel: String,
    /** Raw cell text. */
    val rawText: String,
    val isBlank: Boolean,
)
