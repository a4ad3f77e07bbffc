/*
 * Defines the IDs for three toolbox notification channels and sets them up. ensureCreated first
 * deletes a retired capture channel, then creates each missing channel. The alarm and status
 * channels use high importance but turn off the channel's own sound and vibration. The plain
 * notification channel keeps default importance and default sound.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object ToolboxNotificationChannels {
    const val ALARM_CHANNEL_ID = "toolbox_alarms"
    const val NOTIFICATION_CHANNEL_ID = "toolbox_notifications"
    const val STATUS_CHANNEL_ID = "toolbox_status_bar"
    // retired channel, deleted by removeLegacyChannels()
    private const val LEGACY_CAPTURE_CHANNEL_ID = "toolbox_screenshot_capture"

    // Deletes the retired screenshot-capture channel.
    fun removeLegacyChannels(context: Context) {
        // If the NotificationManager can't be obtained, the call returns without doing anything.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.deleteNotificationChannel(LEGACY_CAPTURE_CHANNEL_ID)
    }

    // Removes legacy channels, then creates each toolbox channel only if it doesn't exist yet.
    fun ensureCreated(context: Context) {
        // This runs before the manager lookup below, so the legacy channel is deleted even if
        // creation is skipped.
        removeLegacyChannels(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // A channel is created only when it is absent, so an existing channel keeps its current
        // settings and any changes the user made.
        if (nm.getNotificationChannel(ALARM_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    ALARM_CHANNEL_ID,
                    "Toolbox check alarms",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Real ringing end-of-shift toolbox-check reminders"
                    // the channel itself plays no sound and does not vibrate
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
        // No sound or vibration is set here, so this channel keeps the platform defaults at
        // IMPORTANCE_DEFAULT.
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Toolbox check notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Lightweight end-of-shift toolbox-check reminders"
                }
            )
        }
        // High importance, but silent like the alarm channel.
        if (nm.getNotificationChannel(STATUS_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    STATUS_CHANNEL_ID,
                    "Toolbox check status",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Persistent reminder that today's toolbox check is still unconfirmed"
                    // silent status channel
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
    }
}
