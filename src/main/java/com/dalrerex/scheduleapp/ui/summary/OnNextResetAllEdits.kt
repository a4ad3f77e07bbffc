package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator

/** Rebuilds Next month's effective schedule from revisions and overlays, regenerates, returns alarms. */
internal fun SummaryViewModel.onNextResetAllEdits(active: ActiveSchedule): AlarmSet {
    // The rebuild runs before alarm regeneration; any value it returns is ignored here.
    EffectiveScheduleRegenerator.regenerate(
        active,
        revisionStore,
        overlayStore,
        effectiveScheduleStore
    )
    // The rules dictionary is read at call time, not cached.
    return scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
}
