/*
 * Bundles into one value the next month's approved schedule, its effective day cells, the edited
 * dates, the effective schedule, the vocabulary, the summary totals, the working hours and the
 * rules dictionary for the summary UI.
 */
package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.ScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.WorkingHoursResult
import java.time.LocalDate

/**
 * As a data class, it compares by every field; callers may leave out correctingDate,
 * correctionFreeText and holidayDates, which have defaults.
 */
data class NextMonthBlock(
    val schedule: ApprovedSelectedEmployeeSchedule,
    val effectiveDays: List<ApprovedDayCell>,
    val editedDates: Set<LocalDate>,
    val effectiveSchedule: EffectiveSchedule,
    val vocabulary: List<String>,
    val summary: ScheduleSummary,
    val workingHours: WorkingHoursResult,
    val dictionary: RulesDictionary,
    val correctingDate: LocalDate? = null,
    val correctionFreeText: String = "",
    val holidayDates: Set<LocalDate> = emptySet(),
)
