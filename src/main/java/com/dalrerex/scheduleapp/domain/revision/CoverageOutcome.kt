package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

/**
 * Outcome of planning coverage over the active schedules, including the
 * slots that were retired as stale.
 */
sealed interface CoverageOutcome {
    /**
     * No schedule was active, so no slots are reported as retired.
     */
    data object NothingActive : CoverageOutcome

    /**
     * Unlike CoveragePlan.Covered, this keeps only the retired slots, not the covering schedule.
     */
    data class Covered(
        val staleRetired: List<RetiredSlot>,
    ) : CoverageOutcome

    /**
     * remainingFuture is null when no future schedule remains.
     */
    data class NoCoverage(
        val staleRetired: List<RetiredSlot>,
        val remainingFuture: ActiveSchedule?,
        val notice: DualMonthFallbackNotice,
    ) : CoverageOutcome

    /** Fell back to a safe state; carries the retired slots and the notice to show. */
    data class FellBackToSafeState(
        val retiredSlots: List<RetiredSlot>,
        val notice: DualMonthFallbackNotice,
    ) : CoverageOutcome
}
