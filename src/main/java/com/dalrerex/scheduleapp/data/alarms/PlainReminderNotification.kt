/*
 * Builds one reminder notification on the given channel with a fixed icon and default priority.
 * The dismiss action always comes first, followed by snooze and then the extra action when each is
 * supplied. The caller supplies every PendingIntent, so what each button does is decided
 * elsewhere.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dalrerex.scheduleapp.R

internal object PlainReminderNotification {
    fun build(
        context: Context,
        channelId: String,
        title: String,
        text: String,
        dismissLabel: String,
        dismissIntent: PendingIntent,
        snoozeLabel: String? = null,
        snoozeIntent: PendingIntent? = null,
        extraActionLabel: String? = null,
        extraActionIntent: PendingIntent? = null,
        deleteIntent: PendingIntent? = null,
    ): Notification {
        // Actions pass icon 0, which means no icon. Auto-cancel removes the notification once the
        // user taps its body.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .addAction(0, dismissLabel, dismissIntent)

        // Optional actions are only added when both their label and intent are given.
        if (snoozeLabel != null && snoozeIntent != null) {
            builder.addAction(0, snoozeLabel, snoozeIntent)
        }
        if (extraActionLabel != null && extraActionIntent != null) {
            builder.addAction(0, extraActionLabel, extraActionIntent)
        }
        // The delete intent runs when the notification is cleared without choosing an action.
        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent)
        }

        return builder.build()
    }
}
