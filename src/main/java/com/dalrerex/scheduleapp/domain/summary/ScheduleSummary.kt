package com.dalrerex.scheduleapp.domain.summary

import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.isBarePositiveNumber
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.domain.salary.computeNormHours
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A pay period's informational summary. `normHours`/`overtimeHours` may be null. */
data class ScheduleSummary(
    val employeeDisplayName: String,
    val period: String,
    val normHours: Double?,
    val overtimeHours: Double?,
    val workingDays: List<Int>,
    val daysOff: List<Int>,
)

/** Formats a list of day-of-month numbers as a space-separated string (e.g. "2 9 18"). */
fun formatDaySpaceList(days: List<Int>): String = days.joinToString(" ")

/**
 * Locale.ENGLISH keeps month names fixed whatever the device locale is, e.g. "2024-07" gives "July
 * 2024".
 */
private val PERIOD_LABEL_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

/**
 * Converts an approved-schedule [period] string (`"YYYY-MM"`) to a human-readable
 * label (e.g. `"July 2024"`). Falls back to the raw period string if parsing fails.
 */
fun formatPeriodLabel(period: String): String =
    runCatching { YearMonth.parse(period).format(PERIOD_LABEL_FORMAT) }
        .getOrElse { period }

/**
 * Classifies [rawText] according to [dictionary].
 *
 * A blank string is treated as [DayClassification.Off] — no code and no mark
 * means the employee is off that day.
 */
fun classifyDay(rawText: String, dictionary: RulesDictionary): DayClassification {
    // Blank is checked before resolving so an empty cell is always Off and never reaches the
    // dictionary as Undefined.
    if (rawText.isBlank()) return DayClassification.Off
    return when (resolveCode(rawText, dictionary)) {
        is ResolvedValue.Hours -> DayClassification.Working
        ResolvedValue.Off -> DayClassification.Off
        ResolvedValue.Undefined -> DayClassification.Undefined
    }
}

/**
 * Returns `true` only when [rawText] is a known working code resolving to [ResolvedValue.Hours].
 *
 * Delegates to [classifyDay] so there is one canonical definition of "is a working day".
 * Off codes, blank, and any undefined code all return `false`.
 */
fun isWorkingCode(rawText: String, dictionary: RulesDictionary): Boolean =
    classifyDay(rawText, dictionary) == DayClassification.Working

/**
 * Builds a [ScheduleSummary] from an [ApprovedSelectedEmployeeSchedule],
 * classifying every cell's accepted value using [dictionary].
 *
 * The norm and overtime are null when the schedule's period cannot be parsed.
 *
 * @param holidayDates Set of calendar dates that are public holidays for the month.
 */
fun buildScheduleSummary(
    schedule: ApprovedSelectedEmployeeSchedule,
    dictionary: RulesDictionary,
    holidayDates: Set<LocalDate>,
): ScheduleSummary {
    val period = schedule.period
    // A period that does not parse as "YYYY-MM" gives null here, which leaves both normHours and
    // overtimeHours null.
    val yearMonth = runCatching { YearMonth.parse(period) }.getOrNull()

    val normHours = yearMonth?.let { computeNormHours(it, holidayDates, schedule.days) }

    val workingResult = computeWorkingHours(schedule, dictionary)

    val workingDays = mutableListOf<Int>()
    val daysOff = mutableListOf<Int>()

    for (cell in schedule.days) {
        // Each cell goes into at most one list. Undefined days go into neither, so workingDays
        // plus daysOff can be shorter than schedule.days.
        when (classifyDay(cell.acceptedValue, dictionary)) {
            DayClassification.Working -> workingDays.add(cell.dayOfMonth)
            DayClassification.Off -> daysOff.add(cell.dayOfMonth)
            DayClassification.Undefined -> { /* excluded from both lists */ }
        }
    }

    return ScheduleSummary(
        employeeDisplayName = schedule.employeeDisplayName,
        period = period,
        normHours = normHours,
        overtimeHours = normHours?.let { workingResult.totalHours - it },
        workingDays = workingDays,
        daysOff = daysOff,
    )
}

/**
 * Sums worked hours for every day in the schedule.
 *
 * - Codes resolving to hours are summed.
 * - Off codes are treated as 0.
 * - Undefined codes are counted in [WorkingHoursResult.unresolvedDayCount] instead of
 *   being assigned zero.
 * - Blank cells contribute 0 hours.
 */
fun computeWorkingHours(
    schedule: ApprovedSelectedEmployeeSchedule,
    dictionary: RulesDictionary,
): WorkingHoursResult {
    var total = 0.0
    var unresolved = 0
    for (cell in schedule.days) {
        // Blank cells are skipped before resolving so they never count as unresolved, which
        // matches classifyDay treating blank as Off.
        if (cell.acceptedValue.isBlank()) continue
        when (val value = resolveCode(cell.acceptedValue, dictionary)) {
            is ResolvedValue.Hours -> total += value.hours
            ResolvedValue.Off -> { /* off codes contribute 0 hours */ }
            ResolvedValue.Undefined -> unresolved++
        }
    }
    return WorkingHoursResult(totalHours = total, unresolvedDayCount = unresolved)
}

/**
 * Returns all distinct undefined trimmed strings found in [schedule].
 * Blank cells are excluded.
 */
fun findUndefinedCodes(
    schedule: ApprovedSelectedEmployeeSchedule,
    dictionary: RulesDictionary,
): Set<String> =
    schedule.days
        .asSequence()
        .map { it.acceptedValue.trim() }
        .filter { it.isNotBlank() }
        .filter { resolveCode(it, dictionary) is ResolvedValue.Undefined }
        .toSet()

/**
 * Returns all distinct trimmed strings in [schedule] that are bare positive numbers
 * (e.g. `"8"`, `"12"`).
 */
fun findSeenNumericCodes(schedule: ApprovedSelectedEmployeeSchedule): Set<String> =
    schedule.days
        .asSequence()
        .map { it.acceptedValue.trim() }
        .filter { isBarePositiveNumber(it) }
        .toSet()

/**
 * Formats the working hours as a label, adding the unresolved-day count
 * (e.g. "(2 days unresolved — see Rules)") when there is any.
 */
fun formatWorkingHours(result: WorkingHoursResult): String {
    // Double.toString always shows a decimal part, e.g. 160.0 prints as "160.0".
    val hoursStr = result.totalHours.toString()
    return if (result.unresolvedDayCount == 0) {
        "Working hours: $hoursStr"
    } else {
        // The singular form is used only for exactly one unresolved day.
        val unitWord = if (result.unresolvedDayCount == 1) "day" else "days"
        "Working hours: $hoursStr (${result.unresolvedDayCount} $unitWord unresolved — see Rules)"
    }
}

// ─── Overtime / undertime formatting ─────────────────────────────────────────

/**
 * Formats [overtimeHours] for the Summary screen.
 *
 * - Negative → label `"Undertime"`, value = the absolute difference.
 * - Zero or positive → label `"Overtime"`, value = the hours.
 */
fun formatOvertimeDisplay(overtimeHours: Double): OvertimeDisplay =
    if (overtimeHours < 0.0) {
        // The value is negated so the shown hours are positive, e.g. -6.5 becomes Undertime 6.5.
        OvertimeDisplay(label = "Undertime", hours = -overtimeHours)
    } else {
        OvertimeDisplay(label = "Overtime", hours = overtimeHours)
    }
