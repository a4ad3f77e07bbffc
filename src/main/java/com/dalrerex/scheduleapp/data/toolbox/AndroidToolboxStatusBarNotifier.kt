/*
 * Posts and clears an ongoing toolbox status-bar notification for a date, with Dismiss and Snooze
 * actions that send service intents to the ring service. Each date maps to one notification id
 * derived from the toolbox request code, so calling show again for the same date replaces its
 * notification, and clear removes it. Posting is skipped without the notification permission on
 * Android 13 and later, and notify failures are ignored.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.domain.toolbox.toolboxRequestCodeForDate

/** Ongoing toolbox status-bar notification with Dismiss/Snooze actions. */
class AndroidToolboxStatusBarNotifier(
    private val context: Context,
) : ToolboxStatusBarNotifier {
    init {
        ToolboxNotificationChannels.ensureCreated(context)
    }

    override fun show(date: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val id = notificationIdFor(date)
        // Dismiss and Snooze share the request code but differ in action, so they stay two
        // separate PendingIntents.
        val dismissIntent = PendingIntent.getService(
            context,
            id,
            Intent(context, ToolboxRingService::class.java)
                .setAction(TOOLBOX_STATUS_ACTION_DISMISS)
                .putExtra("date", date),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val snoozeIntent = PendingIntent.getService(
            context,
            id,
            Intent(context, ToolboxRingService::class.java)
                .setAction(TOOLBOX_STATUS_ACTION_SNOOZE)
                .putExtra("date", date),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Because the notification is ongoing and auto-cancel is off, the user cannot swipe it
        // away and tapping does not remove it. clear cancels it.
        val notification: Notification = NotificationCompat.Builder(context, ToolboxNotificationChannels.STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.toolbox_status_bar_title))
            .setContentText(context.getString(R.string.toolbox_status_bar_text, formatToolboxDate(date)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, context.getString(R.string.toolbox_ring_dismiss), dismissIntent)
            .addAction(0, context.getString(R.string.toolbox_ring_snooze), snoozeIntent)
            .build()
        // Failures while posting are swallowed.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    override fun clear(date: String) {
        // clear uses the same id formula as show, so it targets the notification that show posted
        // for that date.
        runCatching { NotificationManagerCompat.from(context).cancel(notificationIdFor(date)) }
    }

    /** Status-bar ids are offset from the toolbox request code for the date. */
    private fun notificationIdFor(date: String): Int = toolboxRequestCodeForDate(date) - STATUS_BAR_ID_OFFSET

    companion object {
        /**
         * Example: a date whose toolbox request code is 4,000,123 gets notification id 123.
         */
        private const val STATUS_BAR_ID_OFFSET = 4_000_000
    }
}
