package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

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

/**
 * today prints as year-month, for example 2025-03. remainingFuture.period is shown as stored,
 * unparsed.
 */
fun notCoveredFallbackNotice(
    today: YearMonth,
    remainingFuture: ActiveSchedule?,
): DualMonthFallbackNotice =
    if (remainingFuture != null) {
        DualMonthFallbackNotice(
            reason = "No active schedule covers $today yet.",
            consequence = "${remainingFuture.period} is queued and will take over once it begins. " +
                "Activate a confirmed schedule for $today from My PDFs if one is available.",
        )
    } else {
        DualMonthFallbackNotice(
            reason = "No active schedule covers $today.",
            consequence = "Activate a confirmed schedule from My PDFs to continue.",
        )
    }
