/*
 * Builds the ScheduleDataChangeTrigger and supplies it to Compose code. The builder creates
 * file-backed stores under the app's files directory and Android schedulers bound to the
 * application context. Before building, it runs the anchor migration on the same preferences and
 * anchor store instances it later passes to the trigger. The composable caches one trigger per
 * call site, so a recomposition does not rebuild the stores or rerun the migration.
 */
package com.dalrerex.scheduleapp.ui.common

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.dalrerex.scheduleapp.data.alarms.AndroidAlarmScheduler
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.FileDisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.alarms.ShiftAnchorMigration
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.toolbox.AndroidShiftPointerWakeScheduler
import com.dalrerex.scheduleapp.data.toolbox.AndroidToolboxAlarmScheduler
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxServerStateStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.widget.refreshAllWidgets

import java.io.File

/**
 * Remembers a [ScheduleDataChangeTrigger] built from the application context, so no activity
 * context is captured.
 */
@Composable
fun rememberScheduleDataChangeTrigger(): ScheduleDataChangeTrigger {
    val context = LocalContext.current.applicationContext
    // Without keys, remember keeps the first trigger for as long as this call site stays in the
    // composition, even if the context value changes.
    return remember { buildScheduleDataChangeTrigger(context) }
}

/**
 * Build the [ScheduleDataChangeTrigger] from the file-backed stores in the app's files directory
 * and the Android schedulers. Pure wiring, no logic.
 */
internal fun buildScheduleDataChangeTrigger(appContext: Context): ScheduleDataChangeTrigger {
    // One File object serves two roles: it backs the preferences store, and the migration reads it
    // as the legacy source, so both always refer to the same file.
    val legacyAlarmPrefsFile = File(appContext.filesDir, "alarm_preferences.json")
    val fileAlarmPrefsStore = FileAlarmPreferencesStore(legacyAlarmPrefsFile)
    // These two stores are created before the migration and passed to the trigger below as the
    // same instances, so the trigger reads whatever the migration has just written.
    val fileShiftTypeAnchorStore =
        FileShiftTypeAnchorStore(File(appContext.filesDir, "shift_type_anchors.json"))
    // Migrate legacy anchor data out of the alarm preferences file into the anchor store, if needed.
    ShiftAnchorMigration.migrateIfNeeded(
        legacyAlarmPrefsFile,
        fileAlarmPrefsStore,
        fileShiftTypeAnchorStore,
    )
    // Every call builds fresh store objects and schedulers and runs the migration check again.
    // Each store is tied to a fixed file name under filesDir, so renaming a file would leave the
    // data saved under the old name unread.
    return ScheduleDataChangeTrigger(
        activeScheduleStore = FileActiveScheduleStore(
            File(appContext.filesDir, "active_schedule"),
        ),
        effectiveScheduleStore = FileEffectiveScheduleStore(
            File(appContext.filesDir, "effective_schedule"),
        ),
        preferencesStore = fileAlarmPrefsStore,
        alarmSetStore = FileAlarmSetStore(
            File(appContext.filesDir, "alarm_set"),
        ),
        alarmScheduler = AndroidAlarmScheduler(appContext),
        numericTimeOverridesStore = FileNumericTimeOverridesStore(
            File(appContext.filesDir, "numeric_time_overrides.json"),
        ),
        shiftTypeAnchorStore = fileShiftTypeAnchorStore,
        disabledAlarmDatesStore = FileDisabledAlarmDatesStore(
            File(appContext.filesDir, "alarm_disabled_dates.json"),
        ),
        // Refreshes all home-screen widgets after a schedule data change.
        widgetRefresher = { refreshAllWidgets(appContext) },
        toolboxPreferencesStore = FileToolboxPreferencesStore(
            File(appContext.filesDir, "toolbox_preferences.json"),
        ),
        toolboxReminderSetStore = FileToolboxReminderSetStore(
            File(appContext.filesDir, "toolbox_reminder_set.json"),
        ),
        toolboxAlarmScheduler = AndroidToolboxAlarmScheduler(appContext),
        // The escalation set uses the same store type as the reminder set, backed by its own file.
        toolboxEscalationSetStore = FileToolboxReminderSetStore(
            File(appContext.filesDir, "toolbox_escalation_set.json"),
        ),
        toolboxConfirmedCheckStore = FileToolboxConfirmedCheckStore(
            File(
                appContext.filesDir,
                "toolbox_confirmed_checks.json",
            ),
        ),
        toolboxServerStateStore = FileToolboxServerStateStore(
            File(appContext.filesDir, "toolbox_server_state.json"),
        ),
        shiftPointerWakeScheduler = AndroidShiftPointerWakeScheduler(appContext),
    )
}
