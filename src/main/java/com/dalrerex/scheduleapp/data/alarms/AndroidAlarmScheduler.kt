/*
 * Arms and cancels shift alarms through AlarmManager alarm clocks whose operation starts
 * AlarmRingService in the foreground. Each alarm is identified only by its request code. schedule,
 * cancel and isArmed each rebuild a PendingIntent for the same service with that code. Because
 * PendingIntent matching ignores extras, the bare intents in cancel and isArmed find the one that
 * schedule created.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.domain.alarms.AlarmScheduler
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm

/**
 * Below API 31 exact alarms need no grant, so this is true; from API 31 on it asks AlarmManager.
 */
fun canScheduleExactAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

class AndroidAlarmScheduler(private val context: Context) : AlarmScheduler {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    init {
        AlarmNotificationChannel.ensureCreated(context)
    }

    /**
     * Reports whether this app may schedule exact alarms. API 31+ requires explicit opt-in via Settings.
     */
    fun canSchedule(): Boolean = canScheduleExactAlarms(context)

    override fun schedule(alarm: ScheduledAlarm) {
        // Without the exact-alarm grant the call returns silently and nothing is armed.
        if (!canSchedule()) return
        val showIntent = PendingIntent.getActivity(
            context,
            alarm.requestCode,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val operation = PendingIntent.getForegroundService(
            context,
            alarm.requestCode,
            AlarmRingService.intentFor(context, alarm),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(alarm.fireAtEpochMillis, showIntent),
            operation,
        )
    }

    override fun cancel(requestCode: Int) {
        val operation = PendingIntent.getForegroundService(
            context,
            requestCode,
            Intent(context, AlarmRingService::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The PendingIntent is cancelled as well, so isArmed with the same code returns false
        // afterwards.
        alarmManager.cancel(operation)
        operation.cancel()
    }

    // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only checks for one
    // that already exists.
    override fun isArmed(requestCode: Int): Boolean = PendingIntent.getForegroundService(
        context,
        requestCode,
        Intent(context, AlarmRingService::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
    ) != null
}
