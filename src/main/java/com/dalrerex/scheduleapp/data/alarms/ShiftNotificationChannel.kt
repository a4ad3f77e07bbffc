/*
 * Registers the shift reminder channel with default importance when none exists under CHANNEL_ID.
 * Callers should run it before posting to that ID.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object ShiftNotificationChannel {
    const val CHANNEL_ID = "shift_notifications"

    fun ensureCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so later edits to its name or importance here do
        // not reach it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Shift notifications",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Lightweight notification reminders for upcoming working shifts"
            },
        )
    }
}
