/*
 * Arms and cancels one-shot exact wake alarms that broadcast to the shift pointer wake receiver,
 * with the request code carried as an extra. schedule and cancel build the same broadcast
 * PendingIntent from the request code, so they address the same alarm. schedule silently does
 * nothing when exact alarms are not permitted.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPointerWakeScheduler

/**
 * AlarmManager implementation for one-shot wake times.
 *
 * This scheduler is idempotent by [requestCode]. Re-calling [schedule] with the
 * same request code replaces the previous wake; [cancel] removes it.
 */
class AndroidShiftPointerWakeScheduler(
    private val context: Context,
) : ShiftPointerWakeScheduler {

    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    override fun schedule(requestCode: Int, fireAtEpochMillis: Long) {
        if (!canScheduleExactAlarms(context)) return
        val pendingIntent = pendingIntentFor(requestCode)
        // RTC_WAKEUP takes wall-clock epoch millis and wakes the device. The allow-while-idle
        // variant still fires during Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            fireAtEpochMillis,
            pendingIntent,
        )
    }

    override fun cancel(requestCode: Int) {
        val pendingIntent = pendingIntentFor(requestCode)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself as well leaves no live PendingIntent for this
        // request code.
        pendingIntent.cancel()
    }

    private fun pendingIntentFor(requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, ShiftPointerWakeReceiver::class.java)
                .putExtra(ShiftPointerWakeReceiver.EXTRA_REQUEST_CODE, requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
