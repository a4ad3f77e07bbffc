package com.dalrerex.scheduleapp.domain.revision

/** Plan of which active schedule covers and which slots retire as stale. */
sealed interface CoveragePlan {
    data object NothingActive : CoveragePlan

    /**
     * Stale slots can still need retiring even when a schedule covers.
     */
    data class Covered(
        val covering: ActiveSchedule,
        val staleToRetire: List<RetiredSlot>,
    ) : CoveragePlan

    /**
     * No active schedule covers, but stale slots still retire.
     */
    data class NotCovered(
        val staleToRetire: List<RetiredSlot>,
        /** A future schedule that remains, if any. */
        val remainingFuture: ActiveSchedule?,
    ) : CoveragePlan
}
