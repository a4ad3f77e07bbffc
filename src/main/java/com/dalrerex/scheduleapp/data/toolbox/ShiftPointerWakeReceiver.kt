/*
 * Handles a shift-pointer wake by mapping the intent's request code to a wake reason. It then
 * works on a worker thread: it may reconcile schedule coverage, then rebuilds the wake schedule
 * and refreshes the next-day widget. Every store is built fresh on each call from a fixed file
 * name under the app's files directory. Each fire therefore reads whatever is on disk at that
 * moment, and nothing is cached between fires. The only contract with the sender is the
 * request-code extra name.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.data.alarms.AndroidAlarmScheduler
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.retireAlarmSets
import com.dalrerex.scheduleapp.data.revision.changedSomething
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleCoverageRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPointerWakeReason
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPointerWakeRegenerator
import com.dalrerex.scheduleapp.widget.refreshAllWidgets
import com.dalrerex.scheduleapp.widget.refreshNextDayWidget
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Wake target for the shift-pointer regen. Every fire re-schedules the wake-set
 * forward and refreshes the next-day widget; a shift-end fire first runs the
 * coverage reconcile and retires alarm sets accordingly.
 *
 * [goAsync] keeps the process alive through the file IO on a worker thread.
 */
class ShiftPointerWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // A missing extra reads as 0, which is passed to reasonFor like any other code.
        val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)
        val reason = ShiftPointerWakeRegenerator.reasonFor(requestCode)
        // The pending result must be finished exactly once. The finally block below does that even
        // when reconcile or reschedule throws.
        val result = goAsync()
        Thread {
            try {
                // Coverage reconcile runs only on a shift end.
                if (reason == ShiftPointerWakeReason.SHIFT_END) reconcileCoverageIfNeeded(app)
                reschedule(app)
                // The next-day widget is refreshed last, so it reflects the state after any
                // reconcile and the re-arm.
                refreshNextDayWidget(app)
            } finally {
                result.finish()
            }
        }.start()
    }

    /** Runs before [reschedule] so the re-arm reads the reconciled handoff. */
    private fun reconcileCoverageIfNeeded(context: Context) {
        // Each store object is created for this call only and dropped when it ends.
        val revisionStore = FileRevisionStore(File(context.filesDir, "revision_store"))
        val reviewOverlayStore = FileReviewOverlayStore(File(context.filesDir, "review_overlay"))
        val activeScheduleStore = FileActiveScheduleStore(File(context.filesDir, "active_schedule"))
        val effectiveStore = FileEffectiveScheduleStore(File(context.filesDir, "effective_schedule"))
        val dualMonthStore = FileDualMonthPreferencesStore(File(context.filesDir, "dual_month_preferences.json"))
        val alarmSetStore = FileAlarmSetStore(File(context.filesDir, "alarm_set"))
        val alarmScheduler = AndroidAlarmScheduler(context)

        val outcome = ActiveScheduleCoverageRegenerator.reconcile(
            revisionStore = revisionStore,
            overlayStore = reviewOverlayStore,
            activeScheduleStore = activeScheduleStore,
            effectiveScheduleStore = effectiveStore,
            dualMonthPreferencesStore = dualMonthStore,
        )
        // Alarm sets are retired according to what the reconcile reports, whether or not anything
        // changed.
        retireAlarmSets(outcome, alarmSetStore, alarmScheduler)
        // runBlocking waits for the refresh on this worker thread, so finish is not reached before
        // all widgets are refreshed. That refresh happens only when the outcome reports a change.
        if (outcome.changedSomething()) runBlocking { refreshAllWidgets(context) }
    }

    /** Rebuilds the wake-set forward from the current handoff + rules state. */
    private fun reschedule(context: Context) {
        // Only the first schedule returned by getAll is used, and an empty store passes null. This
        // reads the same effective_schedule file the reconcile may have just rewritten.
        ShiftPointerWakeRegenerator.regenerate(
            effectiveSchedule = FileEffectiveScheduleStore(File(context.filesDir, "effective_schedule")).getAll().firstOrNull(),
            dictionary = FileRulesDictionaryStore(File(context.filesDir, "rules_dictionary.json")).get(),
            numericOverrides = FileNumericTimeOverridesStore(File(context.filesDir, "numeric_time_overrides.json")).get(),
            fallbackAnchors = FileShiftTypeAnchorStore(File(context.filesDir, "shift_type_anchors.json")).get(),
            confirmedChecks = FileToolboxConfirmedCheckStore(File(context.filesDir, "toolbox_confirmed_checks.json")).get(),
            scheduler = AndroidShiftPointerWakeScheduler(context),
        )
    }

    companion object {
        /**
         * The intent extra key under which the request code is read. reasonFor turns that code
         * into the wake reason.
         */
        const val EXTRA_REQUEST_CODE = "shift_pointer_wake_request_code"
    }
}
