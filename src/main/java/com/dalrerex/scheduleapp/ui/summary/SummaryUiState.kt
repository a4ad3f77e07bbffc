/*
 * Models the Summary screen as one sealed set of states, so a `when` over SummaryUiState is
 * exhaustive without an else branch. Loaded carries the full set of computed schedule data, while
 * the other variants carry little or no data.
 */
package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.ScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.WorkingHoursResult
import java.time.LocalDate

/**
 * Screen states for the Summary screen. Scheduled cells, summary totals,
 * working hours, and correction state live only in [Loaded].
 */
internal sealed interface SummaryUiState {
    /**
     * Holds no data, so every use is the same single instance and all Loading values compare
     * equal.
     */
    data object Loading : SummaryUiState

    data class Unavailable(val message: String) : SummaryUiState

    /**
     * Pairs a fallback notice with next-month state only, unlike Loaded, which carries
     * current-month cells and totals.
     */
    data class FutureOnlyScheduled(
        val notice: DualMonthFallbackNotice,
        val next: NextMonthUiState,
    ) : SummaryUiState

    data object NoActiveSchedule : SummaryUiState

    /**
     * The last four fields have defaults, so a Loaded value can be built from the schedule data
     * alone, with next set to NotScheduled, and later changed through copy().
     */
    data class Loaded(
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
        val next: NextMonthUiState = NextMonthUiState.NotScheduled,
    ) : SummaryUiState
}
