package com.dalrerex.scheduleapp.domain.revision

import java.time.YearMonth

/**
 * Works out which active schedule covers the current month, which
 * past-month slots should be retired, and, when nothing covers today,
 * the earliest future slot still waiting.
 */
object ActiveScheduleCoverageResolver {

    /**
     * If several slots share today's month, the first in list order wins.
     */
    fun coveringToday(activeSchedules: List<ActiveSchedule>, today: YearMonth): ActiveSchedule? =
        activeSchedules.firstOrNull { it.periodOrFallback() == today }

    fun resolve(activeSchedules: List<ActiveSchedule>, today: YearMonth): CoveragePlan {
        if (activeSchedules.isEmpty()) return CoveragePlan.NothingActive
        // Stale means strictly before today. This includes unparseable periods, which fall back to
        // year 0.
        val stale = activeSchedules.filter { it.periodOrFallback() < today }
        val covering = coveringToday(activeSchedules, today)
        val staleRetired = stale.map { RetiredSlot(it.revisionId, it.employeeId) }
        return if (covering != null) {
            CoveragePlan.Covered(covering = covering, staleToRetire = staleRetired)
        } else {
            // The earliest month after today is chosen. The result is null when no slot lies in
            // the future.
            val remainingFuture = activeSchedules
                .filter { it.periodOrFallback() > today }
                .minByOrNull { it.periodOrFallback() }
            CoveragePlan.NotCovered(staleToRetire = staleRetired, remainingFuture = remainingFuture)
        }
    }

    /**
     * An unparseable period falls back to January of year 0, so it sorts
     * as the oldest month and is retired as stale.
     */
    private fun ActiveSchedule.periodOrFallback(): YearMonth =
        runCatching { YearMonth.parse(period) }.getOrNull() ?: YearMonth.of(0, 1)
}
