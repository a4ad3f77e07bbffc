/*
 * Creates, at most once, the high-importance channel that shift alarm notifications are posted on.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object AlarmNotificationChannel {
    const val CHANNEL_ID = "shift_alarms"

    fun ensureCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so later edits to these settings do not reach
        // installs where the channel already exists.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Shift alarms",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Real ringing alarms for upcoming working shifts"
                // The channel itself has no sound and no vibration. Any ringing has to be produced
                // outside the notification.
                setSound(null, null)
                enableVibration(false)
            },
        )
    }
}
