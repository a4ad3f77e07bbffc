package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.data.alarms.AndroidAlarmScheduler
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.changedSomething
import com.dalrerex.scheduleapp.data.revision.retireAlarmSets
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleCoverageRegenerator
import com.dalrerex.scheduleapp.widget.refreshAllWidgets
import java.io.File

/**
 * Reconciles the active schedule coverage at startup, retires alarm sets
 * whose revisions are no longer covered, and refreshes the widgets when the
 * resulting schedule changed.
 */
internal suspend fun retireAndRefreshAlarms(
    appContext: Context
) {
    // Each store is rooted at a fixed name under filesDir, so renaming one would leave previously
    // saved data unread.
    val revisionStore = FileRevisionStore(
        rootDir = File(appContext.filesDir, "revision_store")
    )
    val reviewOverlayStore = FileReviewOverlayStore(
        File(appContext.filesDir, "review_overlay")
    )
    // Must match the directory resolveStartDestination reads, or startup could open Import even
    // though coverage was persisted here.
    val activeScheduleStore = FileActiveScheduleStore(
        rootDir = File(appContext.filesDir, "active_schedule")
    )
    val effectiveScheduleStore = FileEffectiveScheduleStore(
        rootDir = File(appContext.filesDir, "effective_schedule")
    )
    val dualMonthPreferencesStore = FileDualMonthPreferencesStore(
        file = File(appContext.filesDir, "dual_month_preferences.json")
    )
    // Only retireAlarmSets uses this store; reconcile never receives it.
    val alarmSetStore = FileAlarmSetStore(
        rootDir = File(appContext.filesDir, "alarm_set")
    )
    val scheduler = AndroidAlarmScheduler(appContext)

    // Regenerates the persisted active-schedule coverage; `outcome` also
    // reports whether the resulting schedule changed.
    val outcome = ActiveScheduleCoverageRegenerator.reconcile(
        revisionStore = revisionStore,
        overlayStore = reviewOverlayStore,
        activeScheduleStore = activeScheduleStore,
        effectiveScheduleStore = effectiveScheduleStore,
        dualMonthPreferencesStore = dualMonthPreferencesStore
    )

    // Cancels or re-issues alarms for sets whose revisions changed or are gone.
    retireAlarmSets(outcome, alarmSetStore, scheduler)

    // Widgets are only republished when the resulting schedule changed.
    if (outcome.changedSomething()) {
        // Runs only after reconcile and alarm retirement have both finished.
        refreshAllWidgets(appContext)
    }
}
