/*
 * Runs the steps that follow a successful activation in a fixed order against the view model's
 * stores, and returns the AlarmSet from the last step. Slot cleanup runs first, then the identity
 * write, then the schedule rebuild, and alarms come last.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.RetiredSlot

/**
 * Completes activation: retires replaced slots, persists the identity, and
 * regenerates the effective schedule and its alarms.
 */
internal class FinishActivation(
    private val result: ActivateResult.Activated,
    private val model: RevisionReviewViewModel,
    private val activeSchedule: ActiveSchedule,
) {
    suspend operator fun invoke(): AlarmSet {
        // If no slots were retired, this loop does nothing and the remaining steps still run.
        result.retiredSlots.forEach { slot: RetiredSlot ->
            model.effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
            // Uses the same revision and employee pair as the clear above, so both stores drop the
            // same slot.
            model.scheduleDataChangeTrigger.retireAlarmSet(slot.revisionId, slot.employeeId)
        }

        model.identityStore.set(activeSchedule.employeeId, activeSchedule.employeeDisplayName)
        // This call is awaited before alarms are regenerated below.
        EffectiveScheduleRegenerator.regenerate(
            activeSchedule = activeSchedule,
            revisionStore = model.revisionStore,
            overlayStore = model.overlayStore,
            effectiveScheduleStore = model.effectiveScheduleStore,
        )
        // The rules dictionary is read at this point, so the alarms use the rules stored when
        // activation finishes.
        return model.scheduleDataChangeTrigger.regenerate(model.rulesDictionaryStore.get())
    }
}
