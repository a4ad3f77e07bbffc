package com.dalrerex.scheduleapp.ui.server

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator

/**
 * Clears effective schedules and retires alarm sets of retired slots, then regenerates the
 * active schedule and returns the regenerated alarm set.
 */
internal fun MagicRosterViewModel.regenerateSchedules(result: ActivateResult): AlarmSet {
    // The cast throws ClassCastException for any result other than Activated, so callers must
    // check first.
    val activated = result as ActivateResult.Activated
    activated.retiredSlots.forEach { slot ->
        effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
        scheduleDataChangeTrigger.retireAlarmSet(slot.revisionId, slot.employeeId)
    }
    // Regeneration runs only after every retired slot is cleared and its alarm set retired.
    EffectiveScheduleRegenerator.regenerate(
        activated.activeSchedule,
        revisionStore,
        overlayStore,
        effectiveScheduleStore,
    )
    return scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
}
