/*
 * Applies a CoverageOutcome to stored alarms. retireAlarmSets takes the retired-slot list that
 * each outcome variant carries and, for each slot, cancels that slot's scheduled alarms and then
 * clears its stored alarm set. changedSomething reports whether an outcome retired anything, and
 * NothingActive neither retires nor reports a change.
 */
package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.data.alarms.AlarmSetStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmScheduler
import com.dalrerex.scheduleapp.domain.revision.CoverageOutcome
import com.dalrerex.scheduleapp.domain.revision.RetiredSlot

/** Cancel every alarm in [slot]'s stored alarm set and clear the store entry. */
private fun retireSlot(alarmSetStore: AlarmSetStore, alarmScheduler: AlarmScheduler, slot: RetiredSlot) {
    // A slot with no stored set cancels nothing, yet the clear below still runs.
    alarmSetStore.get(slot.revisionId, slot.employeeId)
        ?.alarms?.values?.forEach { alarmScheduler.cancel(it.requestCode) }
    // Clearing comes after cancelling because the request codes are read from this entry.
    alarmSetStore.clear(slot.revisionId, slot.employeeId)
}

/** Retire the alarm sets of every slot the outcome reports as retired. */
fun retireAlarmSets(
    outcome: CoverageOutcome,
    alarmSetStore: AlarmSetStore,
    alarmScheduler: AlarmScheduler,
) {
    when (outcome) {
        CoverageOutcome.NothingActive -> Unit
        is CoverageOutcome.Covered -> outcome.staleRetired.forEach { retireSlot(alarmSetStore, alarmScheduler, it) }
        is CoverageOutcome.NoCoverage -> outcome.staleRetired.forEach { retireSlot(alarmSetStore, alarmScheduler, it) }
        is CoverageOutcome.FellBackToSafeState -> outcome.retiredSlots.forEach { retireSlot(alarmSetStore, alarmScheduler, it) }
    }
}

/**
 * FellBackToSafeState reports true even when its retiredSlots list is empty.
 */
fun CoverageOutcome.changedSomething(): Boolean =
    when (this) {
        CoverageOutcome.NothingActive -> false
        is CoverageOutcome.Covered -> staleRetired.isNotEmpty()
        is CoverageOutcome.NoCoverage -> staleRetired.isNotEmpty()
        is CoverageOutcome.FellBackToSafeState -> true
    }
