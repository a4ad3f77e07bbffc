/*
 * Schedules and cancels the exact AlarmManager broadcast that wakes the widgets at a given time.
 * Both operations build the same PendingIntent, so a request code names exactly one pending wake.
 */
package com.dalrerex.scheduleapp.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms
import com.dalrerex.scheduleapp.domain.widget.WidgetMidnightWakeScheduler

/**
 * AlarmManager implementation of the widget midnight wake. The wake is delivered to
 * [WidgetMidnightWakeReceiver].
 *
 * Idempotent by [requestCode]: re-calling [schedule] with the same request code replaces the
 * previous wake; [cancel] removes it.
 */
class AndroidWidgetMidnightWakeScheduler(
    private val context: Context,
) : WidgetMidnightWakeScheduler {

    /**
     * The !! throws while the object is being constructed if the service lookup returns null.
     */
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    override fun schedule(requestCode: Int, fireAtEpochMillis: Long) {
        // Without exact-alarm permission, nothing is scheduled.
        if (!canScheduleExactAlarms(context)) return
        // RTC_WAKEUP reads fireAtEpochMillis as wall-clock time and wakes the device, and the
        // allow-while-idle variant lets the alarm fire during Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            fireAtEpochMillis,
            pendingIntentFor(requestCode),
        )
    }

    override fun cancel(requestCode: Int) {
        // It builds the same token that schedule used, so AlarmManager can match it and drop that
        // wake.
        val pendingIntent = pendingIntentFor(requestCode)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself discards the cached token, so the next lookup for
        // this request code creates a new one.
        pendingIntent.cancel()
    }

    /**
     * With the same request code and receiver intent, FLAG_UPDATE_CURRENT returns the existing
     * token, which is what lets schedule replace an earlier wake and cancel find it.
     */
    private fun pendingIntentFor(requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, WidgetMidnightWakeReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
