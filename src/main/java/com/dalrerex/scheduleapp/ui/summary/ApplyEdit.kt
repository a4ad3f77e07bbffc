package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule

/** Writes the edited schedule to EffectiveScheduleStore, regenerates, returns alarms. */
internal fun SummaryViewModel.applyEdit(updatedSchedule: EffectiveSchedule): AlarmSet {
    // Stored before regenerating, so alarms are rebuilt only after the edit is written.
    effectiveScheduleStore.set(updatedSchedule)
    return scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
}
