/*
 * Brings the stored active schedules in line with the current month: reconcile reads every active
 * slot, asks the coverage resolver for a plan and carries it out against the active, effective and
 * dual-month preference stores. A covered plan goes to applyCovered, which may hand off to
 * fallBackToSafeState; an uncovered plan goes to applyNotCovered unless the single-active escape
 * applies. Every retirement pass clears the active entry and then the effective entry for the same
 * revision and employee pair. Both preference writes first read the current preferences and copy
 * them, so only the named fields change.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

import java.time.Clock
import java.time.YearMonth

/**
 * Applies [ActiveScheduleCoverageResolver]'s plan to the live stores:
 * clears the active and effective entries of retired slots, and
 * verifies that the covering schedule loads and has an effective
 * schedule before declaring the month covered.
 *
 * Fail-closed-to-safe-state rule: if the covering slot doesn't load,
 * or its effective schedule is missing, every active slot is retired
 * and dual-month is switched off with a fallback notice.
 */
object ActiveScheduleCoverageRegenerator {

    fun reconcile(
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
        dualMonthPreferencesStore: DualMonthPreferencesStore,
        clock: Clock = Clock.systemDefaultZone(),
    ): CoverageOutcome {
        // The clock only decides which month counts as today; for example, if today is March, a
        // February slot is stale, a March slot covers and an April slot is future.
        val today = YearMonth.now(clock)
        // This one snapshot feeds both the resolver and the size check below, so both decisions
        // see the same list.
        val active = activeScheduleStore.getAll()
        val plan = ActiveScheduleCoverageResolver.resolve(active, today)
        return when (plan) {
            is CoveragePlan.NothingActive -> CoverageOutcome.NothingActive
            is CoveragePlan.Covered -> applyCovered(
                plan = plan,
                activeScheduleStore = activeScheduleStore,
                effectiveScheduleStore = effectiveScheduleStore,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
                revisionStore = revisionStore,
                overlayStore = overlayStore,
            )
            is CoveragePlan.NotCovered -> {
                // Flag-off with at most one active schedule: nothing is
                // retired and no "no coverage" notice is written, even if
                // that schedule lies outside the current month.
                val singleActiveEscape =
                    !dualMonthPreferencesStore.get().enabled && active.size <= 1
                // With dual-month on, or with two or more active slots, the uncovered path retires
                // stale slots and writes a notice.
                if (singleActiveEscape) {
                    CoverageOutcome.NothingActive
                } else {
                    applyNotCovered(plan, today, activeScheduleStore, effectiveScheduleStore, dualMonthPreferencesStore)
                }
            }
        }
    }

    private fun applyCovered(
        plan: CoveragePlan.Covered,
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
        dualMonthPreferencesStore: DualMonthPreferencesStore,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): CoverageOutcome {
        // With nothing stale there is nothing to retire, so the covering slot is neither loaded
        // nor checked; a broken covering schedule only triggers the fallback on a pass that also
        // has stale slots.
        if (plan.staleToRetire.isEmpty()) {
            return CoverageOutcome.Covered(staleRetired = emptyList())
        }
        // The health check runs before any clearing, so when it fails the stale slots are still
        // present and fallBackToSafeState clears them together with all the others.
        val loadResult = ApprovedScheduleLoader.load(plan.covering, revisionStore, overlayStore)
        val effective = effectiveScheduleStore.get(plan.covering.revisionId, plan.covering.employeeId)
        val healthy = loadResult is ApprovedScheduleLoadResult.Loaded && effective != null
        if (!healthy) {
            return fallBackToSafeState(
                activeScheduleStore = activeScheduleStore,
                effectiveScheduleStore = effectiveScheduleStore,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
            )
        }
        // Only the stale slots are cleared; the covering slot and any future slots stay active.
        for (slot in plan.staleToRetire) {
            activeScheduleStore.clear(slot.revisionId, slot.employeeId)
            effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
            // Review overlays of retired schedules are left untouched.
        }
        return CoverageOutcome.Covered(staleRetired = plan.staleToRetire)
    }

    private fun applyNotCovered(
        plan: CoveragePlan.NotCovered,
        today: YearMonth,
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
        dualMonthPreferencesStore: DualMonthPreferencesStore,
    ): CoverageOutcome {
        // Stale slots are retired even though nothing covers today; the earliest future slot stays
        // active and is only named in the notice.
        for (slot in plan.staleToRetire) {
            activeScheduleStore.clear(slot.revisionId, slot.employeeId)
            effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
        }
        // This replaces any pending notice but leaves the enabled flag as read, unlike
        // fallBackToSafeState, which also switches dual-month off.
        val notice = notCoveredFallbackNotice(today, plan.remainingFuture)
        val currentPrefs = dualMonthPreferencesStore.get()
        dualMonthPreferencesStore.set(currentPrefs.copy(pendingFallbackNotice = notice))
        return CoverageOutcome.NoCoverage(
            staleRetired = plan.staleToRetire,
            remainingFuture = plan.remainingFuture,
            notice = notice,
        )
    }

    private fun fallBackToSafeState(
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
        dualMonthPreferencesStore: DualMonthPreferencesStore,
    ): CoverageOutcome.FellBackToSafeState {
        // The store is read again instead of using the plan, so every slot present now, whether
        // covering, stale or future, is retired.
        val allActive = activeScheduleStore.getAll()
        val retired = allActive.map { RetiredSlot(it.revisionId, it.employeeId) }
        for (slot in retired) {
            activeScheduleStore.clear(slot.revisionId, slot.employeeId)
            effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
        }
        val notice = DualMonthFallbackNotice(
            reason = "The next month's schedule could no longer be loaded when it was time to switch to it.",
            consequence = "Both active months were deactivated to avoid a broken schedule. " +
                "Reactivate a confirmed schedule from My PDFs to continue.",
        )
        val currentPrefs = dualMonthPreferencesStore.get()
        // Dual-month is switched off and the notice set. The other preference fields are written
        // back as read.
        dualMonthPreferencesStore.set(currentPrefs.copy(enabled = false, pendingFallbackNotice = notice))
        // The returned slots are exactly the ones cleared above.
        return CoverageOutcome.FellBackToSafeState(retiredSlots = retired, notice = notice)
    }
}
