/*
 * Computes a month's average weekly worked hours from approved day cells. Reference weeks are
 * Monday–Sunday weeks lying wholly inside the month; if there are none, all weeks overlapping the
 * month are used instead and the result is flagged. Each week's total sums the resolved code hours
 * of the days dated within it.
 */
package com.dalrerex.scheduleapp.domain.salary

import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.resolveCode

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/** Полные календарные недели месяца: понедельник–воскресенье полностью внутри `period`. */
fun fullWeeksWithinMonth(period: YearMonth): List<CalendarWeek> {
    val monthStart = period.atDay(1)
    val monthEnd = period.atEndOfMonth()
    val weeks = mutableListOf<CalendarWeek>()
    var date = monthStart
    while (!date.isAfter(monthEnd)) {
        if (date.dayOfWeek == DayOfWeek.MONDAY) {
            val weekEnd = date.plusDays(6)
            // A Monday-started week is kept only if its Sunday is still in the month; for example,
            // a week starting on the 29th of a 30-day month is dropped.
            if (!weekEnd.isAfter(monthEnd)) {
                weeks.add(CalendarWeek(date, weekEnd))
            }
        }
        date = date.plusDays(1)
    }
    return weeks
}

/** Недели, пересекающиеся с месяцем (понедельник–воскресенье), для fallback. */
fun weeksTouchingMonth(period: YearMonth): List<CalendarWeek> {
    val monthStart = period.atDay(1)
    val monthEnd = period.atEndOfMonth()
    var firstMonday = monthStart
    // Steps back to the Monday on or before the 1st, so the first week may start in the previous
    // month.
    while (firstMonday.dayOfWeek != DayOfWeek.MONDAY) {
        firstMonday = firstMonday.minusDays(1)
    }
    val weeks = mutableListOf<CalendarWeek>()
    var weekStart = firstMonday
    while (!weekStart.isAfter(monthEnd)) {
        val weekEnd = weekStart.plusDays(6)
        weeks.add(CalendarWeek(weekStart, weekEnd))
        weekStart = weekStart.plusDays(7)
    }
    return weeks
}

private fun workedHoursWithinWeek(
    days: List<ApprovedDayCell>,
    dictionary: RulesDictionary,
    week: CalendarWeek,
): Double =
    days.filter { week.contains(it.date) }.sumOf { day ->
        when (val resolved = resolveCode(day.acceptedValue, dictionary)) {
            is ResolvedValue.Hours -> resolved.hours
            // Off and undefined codes add zero hours, so such days still fall inside the week but
            // lower its total.
            ResolvedValue.Off, ResolvedValue.Undefined -> 0.0
        }
    }

/**
 * Средние рабочие часы недели по полным неделям месяца; при их отсутствии — fallback по неделям,
 * пересекающимся с месяцем.
 */
fun computeSecondaryModeReferenceHours(
    period: YearMonth,
    days: List<ApprovedDayCell>,
    dictionary: RulesDictionary,
): SecondaryModeReferenceHours {
    val fullWeeks = fullWeeksWithinMonth(period)
    val referenceWeeks = fullWeeks.ifEmpty { weeksTouchingMonth(period) }
    val averageWeekHours =
        if (referenceWeeks.isEmpty()) {
            0.0
        } else {
            // Every reference week counts once, even one with no hours; for example, weeks of 40,
            // 40, 32 and 0 hours average 28.0.
            referenceWeeks.map { workedHoursWithinWeek(days, dictionary, it) }.average()
        }
    return SecondaryModeReferenceHours(
        averageWeekHours = averageWeekHours,
        isPartialWeekFallback = fullWeeks.isEmpty(),
    )
}
