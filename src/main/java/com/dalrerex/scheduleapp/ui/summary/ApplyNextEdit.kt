/*
 * Follows the same steps as applyEdit, a store write followed by alarm regeneration, but serves
 * the next-month view.
 */
package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule

/** Stores next-month edit -> regenerates -> returns alarms. */
internal fun SummaryViewModel.applyNextEdit(updatedSchedule: EffectiveSchedule): AlarmSet {
    effectiveScheduleStore.set(updatedSchedule)
    // The rules dictionary is read at each call, after the schedule has been written.
    return scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
}
