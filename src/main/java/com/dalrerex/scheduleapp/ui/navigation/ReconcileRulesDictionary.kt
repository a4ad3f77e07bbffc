package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import java.io.File

/**
 * Runs the schedule-data reconcile against the persisted rules dictionary,
 * once at app startup.
 */
internal suspend fun reconcileRulesDictionary(
    appContext: Context,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger
) {
    val rulesDictionaryStore = FileRulesDictionaryStore(
        File(appContext.filesDir, "rules_dictionary.json")
    )
    // The dictionary is read from disk on every call; reconcileIfNeeded decides whether any work
    // is done.
    scheduleDataChangeTrigger.reconcileIfNeeded(rulesDictionaryStore.get())
}
