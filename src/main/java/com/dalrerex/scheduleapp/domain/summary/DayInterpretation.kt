/*
 * Result of interpreting a day code: either hours and flags for a recognized code, or the
 * unmatched raw text.
 */
package com.dalrerex.scheduleapp.domain.summary

sealed interface DayInterpretation {
    data class Recognized(
        val requiresAttendance: Boolean,
        val workedHours: Double,
        val creditedHours: Double,
        val isNightShift: Boolean,
    ) : DayInterpretation

    data class Unrecognized(val rawText: String) : DayInterpretation
}
