/*
 * Re-arms stored shift alarms after the device boots. The receiver moves the work to a background
 * thread. It loads every stored alarm set and the alarm preferences from files under filesDir,
 * keeps the alarms that shouldRearmOnBoot accepts, and schedules each one through
 * AndroidAlarmScheduler.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.isAlarmArmed
import java.io.File
import java.time.LocalDate

/** True when this alarm should be re-armed after boot (still armed and dated today or later). */
fun shouldRearmOnBoot(
    alarm: ScheduledAlarm,
    preferences: AlarmPreferences,
    today: LocalDate,
    nowEpochMillis: Long,
): Boolean {
    if (!isAlarmArmed(alarm, preferences, nowEpochMillis)) return false
    // A date string that LocalDate.parse rejects drops that alarm instead of failing the whole
    // boot pass.
    val shiftDate = runCatching { LocalDate.parse(alarm.date) }.getOrNull() ?: return false
    // Shift today is re-armed; a date before today is a missed past-day alarm.
    return !shiftDate.isBefore(today)
}

/**
 * Re-arms persisted future alarms after a device reboot (alarm clock intents do not survive reboot).
 */
class BootAlarmRescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The application context is kept because the worker thread outlives onReceive.
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish runs in finally, so it
        // is called even when re-arming throws.
        val pendingResult = goAsync()
        Thread {
            try {
                rearmFutureAlarms(appContext)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    private fun rearmFutureAlarms(context: Context) {
        val alarmSetStore = FileAlarmSetStore(File(context.filesDir, ALARM_SET_DIR_NAME))
        val allAlarmSets = alarmSetStore.getAll()
        // No stored sets means nothing to arm, so the preferences file is not read and no
        // scheduler is built.
        if (allAlarmSets.isEmpty()) return
        val prefsStore = FileAlarmPreferencesStore(File(context.filesDir, PREFERENCES_FILE_NAME))
        val preferences = prefsStore.get()
        // schedule returns without arming anything when the exact-alarm grant is missing.
        val scheduler = AndroidAlarmScheduler(context)
        val today = LocalDate.now()
        val nowMillis = System.currentTimeMillis()
        for (alarmSet in allAlarmSets) {
            val alarmsToArm = alarmSet.alarms.values.filter { alarm ->
                shouldRearmOnBoot(alarm, preferences, today, nowMillis)
            }
            for (alarm in alarmsToArm) {
                scheduler.schedule(alarm)
            }
        }
    }

    companion object {
        const val ALARM_SET_DIR_NAME = "alarm_set"
        /**
         * AlarmRingService reads this same file for the alarm sound, so both must refer to one
         * file name.
         */
        const val PREFERENCES_FILE_NAME = "alarm_preferences.json"
    }
}
