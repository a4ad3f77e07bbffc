/*
 * Arms toolbox reminders as system alarm clocks that start the ring service in the foreground, and
 * lets callers cancel or check them by request code. schedule pairs a show intent, which opens the
 * main activity from the alarm-clock UI, with a ring intent built from the reminder. Both use the
 * reminder's request code. Nothing is armed when exact alarms are not allowed. Notification
 * channels are ensured when the scheduler is constructed.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxAlarmScheduler
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder

/**
 * Default alarm backend for the toolbox, via [AlarmManager.setAlarmClock].
 */
class AndroidToolboxAlarmScheduler(
    private val context: Context,
) : ToolboxAlarmScheduler {

    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    init {
        ToolboxNotificationChannels.ensureCreated(context)
    }

    override fun schedule(reminder: ToolboxReminder) {
        if (!canScheduleExactAlarms(context)) return
        val showIntent = PendingIntent.getActivity(
            context,
            reminder.requestCode,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The alarm starts the ring service as a foreground service.
        val ringIntent = PendingIntent.getForegroundService(
            context,
            reminder.requestCode,
            ToolboxRingService.intentFor(context, reminder),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // AlarmManager replaces any alarm already set with an equal PendingIntent instead of
        // adding a second one.
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(reminder.fireAtEpochMillis, showIntent),
            ringIntent,
        )
    }

    override fun cancel(requestCode: Int) {
        val ringIntent = PendingIntent.getForegroundService(
            context,
            requestCode,
            Intent(context, ToolboxRingService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.cancel(ringIntent)
        ringIntent.cancel()
    }

    /**
     * With FLAG_NO_CREATE the lookup returns null instead of creating a PendingIntent, so this is
     * true only while a matching one exists.
     */
    override fun isArmed(requestCode: Int): Boolean =
        PendingIntent.getForegroundService(
            context,
            requestCode,
            Intent(context, ToolboxRingService::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) != null
}
