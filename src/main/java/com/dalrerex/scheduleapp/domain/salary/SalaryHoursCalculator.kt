package com.dalrerex.scheduleapp.domain.salary

import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// Pure hour-aggregation helpers; the caller supplies the holiday date set.

private const val NORM_REDUCING_PREFIX = "ILL"
private val NORM_REDUCING_EXACT_CODES = setOf("V", "---")
private const val HOURS_PER_WORK_DAY = 8.0

/**
 * Norm hours for [period]: [HOURS_PER_WORK_DAY] x every calendar day in the
 * month that is neither Saturday/Sunday nor a holiday in [holidayDates], minus
 * [HOURS_PER_WORK_DAY] for every day in [days] whose accepted value is a
 * norm-reducing absence (Ill*, V or ---), never below zero.
 */
fun computeNormHours(period: YearMonth, holidayDates: Set<LocalDate>, days: List<ApprovedDayCell>): Double {
    var workDays = 0
    var date = period.atDay(1)
    val lastDay = period.atEndOfMonth()
    while (!date.isAfter(lastDay)) {
        val dow = date.dayOfWeek
        if (dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY && date !in holidayDates) workDays++
        date = date.plusDays(1)
    }
    // Counts every cell passed in, including ones outside period or on weekends and holidays; each
    // subtracts a full 8 hours.
    val reducingDays = days.count { cell ->
        val code = cell.acceptedValue.trim()
        // Exact codes are case-sensitive after trimming; the ILL prefix is not, so "ill" and
        // "Illness" both reduce.
        code in NORM_REDUCING_EXACT_CODES || code.startsWith(NORM_REDUCING_PREFIX, ignoreCase = true)
    }
    // Example: 22 work days and 3 sick days give 176 - 24 = 152; more reducing days than work days
    // clamps to 0.
    return (workDays * HOURS_PER_WORK_DAY - reducingDays * HOURS_PER_WORK_DAY).coerceAtLeast(0.0)
}

/** Sum of the hours encoded by night-shift codes in [days]. */
fun computeNightHours(days: List<ApprovedDayCell>, dictionary: RulesDictionary): Double =
    days.sumOf { cell ->
        when (val resolved = resolveCode(cell.acceptedValue, dictionary)) {
            is ResolvedValue.Hours -> if (resolved.shiftType == ShiftType.NIGHT) resolved.hours else 0.0
            // No else branch: a new ResolvedValue case must be handled in all three sums.
            ResolvedValue.Off,
            ResolvedValue.Undefined,
            -> 0.0
        }
    }

/** Sum of the hours encoded in [days] that fall on one of [holidayDates]. */
fun computeHolidayHours(days: List<ApprovedDayCell>, dictionary: RulesDictionary, holidayDates: Set<LocalDate>): Double =
    days.filter { it.date in holidayDates }.sumOf { cell ->
        when (val resolved = resolveCode(cell.acceptedValue, dictionary)) {
            is ResolvedValue.Hours -> resolved.hours
            // Any shift type counts here, so a night shift on a holiday also adds to
            // computeNightHours.
            ResolvedValue.Off,
            ResolvedValue.Undefined,
            -> 0.0
        }
    }

// Code prefixes that mark a day-of-rest entry (matched case-sensitively).
private val DAY_OF_REST_PREFIXES = listOf("TTP", "TPP")

/** Sum of the hours encoded by day-of-rest codes in [days]. */
fun computeDayOfRestHours(days: List<ApprovedDayCell>, dictionary: RulesDictionary): Double =
    days.sumOf { cell ->
        val code = cell.acceptedValue.trim()
        // Prefix test uses the trimmed code, case-sensitively, so "ttp" never counts.
        if (DAY_OF_REST_PREFIXES.any { code.startsWith(it) }) {
            when (val resolved = resolveCode(cell.acceptedValue, dictionary)) {
                is ResolvedValue.Hours -> resolved.hours
                ResolvedValue.Off,
                ResolvedValue.Undefined,
                -> 0.0
            }
        } else {
            0.0
        }
    }
