package com.dalrerex.scheduleapp.domain.salary

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * A Monday-to-Sunday calendar week; construction fails unless [start] is a
 * Monday and [end] is exactly six days later.
 */
data class CalendarWeek(
    val start: LocalDate,
    val end: LocalDate,
) {
    init {
        require(start.dayOfWeek == DayOfWeek.MONDAY) {
            "A CalendarWeek must start on a Monday"
        }
        // Checked against start, so a Monday start always pairs with the following Sunday and
        // contains() spans seven days inclusive.
        require(end == start.plusDays(6)) {
            "A CalendarWeek must span exactly 7 days"
        }
    }

    /** True when [date] falls inside this week (inclusive). */
    fun contains(date: LocalDate): Boolean = !date.isBefore(start) && !date.isAfter(end)
}
