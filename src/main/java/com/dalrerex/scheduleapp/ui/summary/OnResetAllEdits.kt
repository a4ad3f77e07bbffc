package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator

/** Current Month reset all edits -> EffectiveSchedule rebuilt from revisions and overlays; regenerates; returns alarms. */
internal fun SummaryViewModel.onResetAllEdits(active: ActiveSchedule): AlarmSet {
    // Same sequence as the next-month reset: rebuild first, then regenerate alarms from the
    // current rules.
    EffectiveScheduleRegenerator.regenerate(
        active,
        revisionStore,
        overlayStore,
        effectiveScheduleStore
    )
    return scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
}
