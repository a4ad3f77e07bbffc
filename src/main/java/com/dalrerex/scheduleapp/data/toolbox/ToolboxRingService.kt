/*
 * Runs the foreground service that turns a scheduled toolbox reminder for a date into a ringing
 * alarm, a plain notification or both. It also handles the dismiss, snooze and status-bar actions
 * that those notifications send back. onStartCommand routes each intent by its action. Status
 * actions only touch the status-bar notification, and dismiss and snooze stop the ring. Any other
 * intent enters the foreground with a placeholder, reads the confirmed-check and preference
 * stores, then rings or posts a reminder. The shared state is mediaPlayer: while it is non-null an
 * alarm is ringing, and the status and plain-reminder paths keep the service alive. Snoozes use
 * AlarmManager alarm clocks that start this same service again later.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.PlainReminderNotification
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.domain.toolbox.toolboxRequestCodeForDate
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppDestination
import java.io.File

/**
 * One service instance serves every date, so a new start can arrive while an earlier date is still
 * ringing.
 */
class ToolboxRingService : Service() {
    /**
     * This is non-null exactly while a ring is active, from playSound until stopRinging. The other
     * handlers check it to decide whether stopSelf and the foreground changes are allowed.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // Status actions are handled first and return before startForegroundPlaceholder, because
        // they arrive through getService rather than a foreground start. They leave a ringing
        // alarm's service running.
        if (action in STATUS_ACTIONS) {
            return when (action) {
                ACTION_STATUS_DISMISS -> {
                    intent?.getStringExtra(EXTRA_DATE)?.let { date ->
                        AndroidToolboxStatusBarNotifier(this).clear(date)
                    }
                    // stopSelf(startId) is skipped while ringing, so an alarm for some date keeps
                    // playing after a status-bar action for any date.
                    if (mediaPlayer == null) stopSelf(startId)
                    START_NOT_STICKY
                }
                ACTION_STATUS_SHOW -> {
                    val date = intent?.getStringExtra(EXTRA_DATE)
                    if (date != null) {
                        // A date counts as checked when the confirmed-check store holds a key for
                        // it. A snoozed status reminder for a date checked in the meantime does
                        // not reappear.
                        val isChecked = confirmedCheckStore(this).get().checks.containsKey(date)
                        if (!isChecked) {
                            AndroidToolboxStatusBarNotifier(this).show(date)
                        }
                    }
                    if (mediaPlayer == null) stopSelf(startId)
                    START_NOT_STICKY
                }
                ACTION_STATUS_SNOOZE -> {
                    val date = intent?.getStringExtra(EXTRA_DATE)
                    if (date != null) {
                        AndroidToolboxStatusBarNotifier(this).clear(date)
                        // The status notification disappears now and comes back through
                        // ACTION_STATUS_SHOW when the snooze alarm fires.
                        scheduleStatusBarSnooze(date)
                    }
                    if (mediaPlayer == null) stopSelf(startId)
                    START_NOT_STICKY
                }
                else -> {
                    // The set only holds the three actions above, so this branch just ends the
                    // start.
                    stopSelf(startId)
                    START_NOT_STICKY
                }
            }
        }

        if (action == ACTION_DISMISS) {
            // This stops the sound and vibration and removes the foreground ring notification for
            // whichever date is ringing. A dismiss carries no date check, and stopActiveRing
            // relies on that.
            stopRinging()
            // A plain reminder or backup outlives the service that posted it, so it is taken away here.
            NotificationManagerCompat.from(this).cancel(PLAIN_NOTIFICATION_ID)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (action == ACTION_SNOOZE) {
            stopRinging()
            NotificationManagerCompat.from(this).cancel(PLAIN_NOTIFICATION_ID)
            // The action equals ACTION_SNOOZE here, so it came from a non-null intent and the !!
            // cannot fail.
            scheduleSnooze(intent!!)
            // The ring is already stopped, so stopSelf ends the service. The snooze lives on in
            // AlarmManager.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val date = intent?.getStringExtra(EXTRA_DATE)
        // Missing extras default to alarm on and notification off, so an intent carrying only a
        // date rings as alarm-only.
        val alarmEnabled = intent?.getBooleanExtra(EXTRA_ALARM_ENABLED, true) ?: true
        val notificationEnabled = intent?.getBooleanExtra(EXTRA_NOTIFICATION_ENABLED, false) ?: false
        // Only intentFor sets the escalation flag. Snooze restarts leave it out and so arrive as
        // normal reminders.
        val isEscalation = intent?.getBooleanExtra(EXTRA_IS_ESCALATION, false) ?: false
        Log.i(TAG, "onStartCommand: date=$date alarmEnabled=$alarmEnabled notificationEnabled=$notificationEnabled isEscalation=$isEscalation")
        // Entering the foreground before any check or early return keeps a foreground start
        // satisfied on every path. The placeholder is then replaced or removed. A ringing alarm
        // already holds the foreground, and a plain reminder's placeholder would replace it.
        if (mediaPlayer == null) startForegroundPlaceholder(alarmEnabled)
        // A start without a date still entered the foreground above, so the placeholder must be
        // removed before stopping.
        if (date == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val isChecked = confirmedCheckStore(this).get().checks.containsKey(date)

        if (isEscalation) {
            // Escalation bypasses the statusBar preference check and stops if the date is already checked.
            if (isChecked) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(startId); return START_NOT_STICKY }
        } else {
            // A normal reminder shows the status-bar entry only for an unchecked date, and only
            // while recordsEnabled is on.
            if (!isChecked && preferencesStore(this).get().recordsEnabled) {
                AndroidToolboxStatusBarNotifier(this).show(date)
            }
        }

        // Both branches that ring replace the placeholder because they reuse NOTIFICATION_ID. The
        // notification-only branch replaces it through PLAIN_NOTIFICATION_ID.
        if (alarmEnabled && notificationEnabled) {
            // Both selected: alarm behavior plus backup/background reminder.
            startRinging(date, isEscalation)
            postPlainNotificationAlongsideAlarm(date, isEscalation)
        } else if (alarmEnabled) {
            // alarm-only
            startRinging(date, isEscalation)
        } else if (notificationEnabled) {
            // notification-only
            postPlainReminder(date, startId, isEscalation)
        } else {
            // defensive: neither alarm nor notification requested
            Log.e(TAG, "Both alarmEnabled and notificationEnabled are false for date=$date - should be unreachable")
            // The placeholder from above is cleared so no foreground notification is left behind.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        // START_NOT_STICKY means a killed service is not restarted with a null intent. Missed
        // reminders depend on the next scheduled start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A ring never outlives the service, whether it stops through stopSelf or the system.
        stopRinging()
        super.onDestroy()
    }

    private fun startForegroundPlaceholder(alarmEnabled: Boolean) {
        ToolboxNotificationChannels.ensureCreated(this)
        // The placeholder goes on the same channel as the notification that will replace it.
        val channelId = if (alarmEnabled) ToolboxNotificationChannels.ALARM_CHANNEL_ID else ToolboxNotificationChannels.NOTIFICATION_CHANNEL_ID
        val placeholder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.toolbox_ring_checking_placeholder))
            .build()
        // FOREGROUND_SERVICE_TYPE_SPECIAL_USE is only passed on Android 14 and later. Older
        // versions get 0.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // Using the final notification's id lets startRinging or postPlainReminder replace this
        // placeholder in place rather than leaving a second entry.
        val notificationId = if (alarmEnabled) NOTIFICATION_ID else PLAIN_NOTIFICATION_ID
        ServiceCompat.startForeground(this, notificationId, placeholder, foregroundServiceType)
    }

    private fun openToolboxTabPendingIntent(requestCode: Int): PendingIntent {
        // The extras ask MainActivity to open the toolbox route and to stop the ring once opened.
        // NEW_TASK is needed because a service starts it.
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("widget_target_route", ScheduleAppDestination.Toolbox.route)
            .putExtra(TOOLBOX_EXTRA_STOP_RING_ON_OPEN, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With FLAG_UPDATE_CURRENT, a repeat for the same request code updates the stored extras
        // instead of keeping stale ones.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun startRinging(date: String, isEscalation: Boolean) {
        ToolboxNotificationChannels.ensureCreated(this)
        // A code derived from the date keeps PendingIntents apart for different dates. The actions
        // for one date share this code, and their Intents differ by action or target.
        val requestCode = toolboxRequestCodeForDate(date)
        val ringActivityIntent = PendingIntent.getActivity(
            this,
            requestCode,
            ToolboxRingActivity.intentFor(this, date, isEscalation),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Dismiss carries only the date. The ACTION_DISMISS handler reads nothing else from it.
        val dismissIntent = PendingIntent.getService(this, requestCode, Intent(this, ToolboxRingService::class.java).setAction(ACTION_DISMISS).putExtra(EXTRA_DATE, date), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Escalations get no snooze action.
        val snoozeIntent = if (!isEscalation) {
            PendingIntent.getService(
                this,
                requestCode,
                Intent(this, ToolboxRingService::class.java)
                    .setAction(ACTION_SNOOZE)
                    .putExtra(EXTRA_DATE, date)
                    .putExtra(EXTRA_ALARM_ENABLED, true)
                    .putExtra(EXTRA_NOTIFICATION_ENABLED, false),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else null
        val openIntent = openToolboxTabPendingIntent(requestCode)
        val title = if (isEscalation) getString(R.string.toolbox_escalation_notification_title) else getString(R.string.toolbox_ring_notification_title)
        val formatted = formatToolboxDate(date)
        val contentText = if (isEscalation) getString(R.string.toolbox_escalation_notification_text, formatted) else getString(R.string.toolbox_ring_notification_text, formatted)
        val builder = NotificationCompat.Builder(this, ToolboxNotificationChannels.ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(ringActivityIntent, true)
            .addAction(0, getString(R.string.toolbox_ring_dismiss), dismissIntent)
        if (snoozeIntent != null) {
            builder.addAction(0, getString(R.string.toolbox_ring_snooze), snoozeIntent)
        }
        builder.addAction(0, getString(R.string.toolbox_ring_checked), openIntent)
        val notification = builder.build()
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // If another date was already ringing, this replaces its notification under the same id,
        // and playSound below releases its player.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType)
        playSound()
        vibrate()
    }

    /**
     * Post a plain (non-alarm) notification using the single-notification PlainReminderNotification builder.
     * The produced notification is attached to the ToolboxRingService foreground state, then detached
     * from foreground so it remains as a dismissible notification.
     */
    private fun postPlainReminder(date: String, startId: Int, isEscalation: Boolean) {
        // The notification-only path makes its own channels. The placeholder may not have run when
        // an alarm was already ringing.
        ToolboxNotificationChannels.ensureCreated(this)
        val requestCode = toolboxRequestCodeForDate(date)
        val dismissIntent = PendingIntent.getService(this, requestCode, Intent(this, ToolboxRingService::class.java).setAction(ACTION_DISMISS).putExtra(EXTRA_DATE, date), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val snoozeIntent = if (!isEscalation) {
            PendingIntent.getService(
                this,
                requestCode,
                Intent(this, ToolboxRingService::class.java)
                    .setAction(ACTION_SNOOZE)
                    .putExtra(EXTRA_DATE, date)
                    .putExtra(EXTRA_ALARM_ENABLED, false)
                    .putExtra(EXTRA_NOTIFICATION_ENABLED, true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else null
        val openIntent = openToolboxTabPendingIntent(requestCode)
        val title = if (isEscalation) getString(R.string.toolbox_escalation_notification_title) else getString(R.string.toolbox_ring_notification_title)
        val formatted = formatToolboxDate(date)
        val contentText = if (isEscalation) getString(R.string.toolbox_escalation_notification_text, formatted) else getString(R.string.toolbox_ring_notification_text, formatted)

        val notification = PlainReminderNotification.build(
            context = this,
            channelId = ToolboxNotificationChannels.NOTIFICATION_CHANNEL_ID,
            title = title,
            text = contentText,
            dismissLabel = getString(R.string.toolbox_ring_dismiss),
            dismissIntent = dismissIntent,
            snoozeLabel = if (snoozeIntent != null) getString(R.string.toolbox_ring_snooze) else null,
            snoozeIntent = snoozeIntent,
            extraActionLabel = getString(R.string.toolbox_ring_checked),
            extraActionIntent = openIntent,
        )

        // While another date's alarm rings, the service stays in the foreground under that alarm
        // and the reminder is posted on its own.
        if (mediaPlayer != null) {
            // No return to stopSelf here. The service stays up for the ongoing ring and this
            // reminder sits beside it under its own id.
            NotificationManagerCompat.from(this).notify(PLAIN_NOTIFICATION_ID, notification)
            return
        }
        // Attach as foreground, then stop foreground so the notification remains visible but not ongoing.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // Passing the same id as the placeholder replaces it. DETACH then drops foreground status
        // but keeps the notification posted.
        ServiceCompat.startForeground(this, PLAIN_NOTIFICATION_ID, notification, foregroundServiceType)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        // stopSelf(startId) only ends the service if no newer start has arrived since.
        stopSelf(startId)
    }

    private fun postPlainNotificationAlongsideAlarm(date: String, isEscalation: Boolean) {
        // On Android 13 and later, without POST_NOTIFICATIONS the backup is silently skipped. The
        // foreground alarm notification still shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        ToolboxNotificationChannels.ensureCreated(this)
        val requestCode = toolboxRequestCodeForDate(date)
        val dismissIntent = PendingIntent.getService(this, requestCode, Intent(this, ToolboxRingService::class.java).setAction(ACTION_DISMISS).putExtra(EXTRA_DATE, date), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val openIntent = openToolboxTabPendingIntent(requestCode)
        val title = if (isEscalation) getString(R.string.toolbox_escalation_notification_title) else getString(R.string.toolbox_ring_notification_title)
        val formatted = formatToolboxDate(date)
        val contentText = if (isEscalation) getString(R.string.toolbox_escalation_notification_text, formatted) else getString(R.string.toolbox_ring_notification_text, formatted)
        // No snooze label or intent is passed, so the backup offers no snooze. Snoozing goes
        // through the alarm notification.
        val backup = PlainReminderNotification.build(this, ToolboxNotificationChannels.NOTIFICATION_CHANNEL_ID, title, contentText, getString(R.string.toolbox_ring_dismiss), dismissIntent, null, null, getString(R.string.toolbox_ring_checked), openIntent, dismissIntent)
        // Any failure to post the backup is swallowed so the alarm already playing keeps going.
        try { NotificationManagerCompat.from(this).notify(PLAIN_NOTIFICATION_ID, backup) } catch (_: Throwable) {}
    }

    private fun playSound() {
        // A player left by an earlier ring is stopped and released before a new one is made, so
        // two loops never overlap.
        mediaPlayer?.let {
            try { it.stop() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
        val prefs = preferencesStore(this).get()
        // An unparsable saved sound URI becomes null and falls through to the default alarm sound.
        val customUri = prefs.soundUri?.let { try { Uri.parse(it) } catch (_: Throwable) { null } }
        // The user's current default alarm ringtone comes first. If none is set, the system's
        // default alarm URI is used.
        val fallback = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val player = MediaPlayer()
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        player.isLooping = true
        // On success with the custom sound, the method returns early. Any failure in
        // setDataSource, prepare or start falls through to the fallback.
        if (customUri != null) {
            try {
                player.setDataSource(this, customUri)
                player.prepare()
                player.start()
                mediaPlayer = player
                return
            } catch (_: Throwable) {
            }
        }

        try {
            // reset returns the player to the idle state after a failed attempt, so the attributes
            // and looping are set again before the fallback source.
            player.reset()
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            player.isLooping = true
            player.setDataSource(this, fallback)
            player.prepare()
            player.start()
        } catch (_: Throwable) {
        }
        // The player is kept even if the fallback also failed. mediaPlayer stays non-null, so the
        // service is treated as ringing until dismissed.
        mediaPlayer = player
    }

    private fun vibrate() {
        if (!preferencesStore(this).get().vibrationEnabled) return
        // Waveform timings alternate off and on: 0 ms off, 800 ms on, 800 ms off. Repeat index 0
        // loops this until cancel is called in stopRinging.
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
    }

    private fun stopRinging() {
        // Each of stop and release has its own try block, so a player in a bad state is still
        // released and the reference cleared.
        mediaPlayer?.let { try { it.stop() } catch (_: Throwable) {}; try { it.release() } catch (_: Throwable) {} }
        mediaPlayer = null
        getSystemService(Vibrator::class.java)?.cancel()
        // REMOVE takes away whatever foreground notification is held, whether the ring
        // notification or a placeholder.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun scheduleSnooze(intent: Intent) {
        // A snooze intent without a date does nothing. The ring has already been stopped by the
        // caller.
        val date = intent.getStringExtra(EXTRA_DATE) ?: return
        val alarmEnabled = intent.getBooleanExtra(EXTRA_ALARM_ENABLED, true)
        val notificationEnabled = intent.getBooleanExtra(EXTRA_NOTIFICATION_ENABLED, false)
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        // The offset of one million keeps snooze codes apart from this date's ring codes and from
        // the status snooze codes, which use two million. Distinct PendingIntents stay distinct.
        val requestCode = toolboxRequestCodeForDate(date) - 1_000_000
        // Snooze for 9 minutes.
        val triggerAt = System.currentTimeMillis() + 540_000L
        val showIntent = PendingIntent.getActivity(this, requestCode, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The snoozed start uses a foreground-service PendingIntent, so it re-enters
        // onStartCommand's placeholder path like a first start.
        val serviceIntent = PendingIntent.getForegroundService(
            this,
            requestCode,
            Intent(this, ToolboxRingService::class.java)
                .putExtra(EXTRA_DATE, date)
                .putExtra(EXTRA_ALARM_ENABLED, alarmEnabled)
                .putExtra(EXTRA_NOTIFICATION_ENABLED, notificationEnabled),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // An alarm clock fires exactly, even in idle. showIntent is what the system opens when the
        // user taps the upcoming-alarm info.
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showIntent), serviceIntent)
    }

    private fun scheduleStatusBarSnooze(date: String) {
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        val requestCode = toolboxRequestCodeForDate(date) - 2_000_000
        // Snooze for 9 minutes.
        val triggerAt = System.currentTimeMillis() + 540_000L
        val showIntent = PendingIntent.getActivity(this, requestCode, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Unlike the ring snooze, this uses a plain service start with ACTION_STATUS_SHOW. That
        // action is handled before any foreground start.
        val statusIntent = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, ToolboxRingService::class.java)
                .setAction(ACTION_STATUS_SHOW)
                .putExtra(EXTRA_DATE, date),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showIntent), statusIntent)
    }

    companion object {
        private const val ACTION_DISMISS = "com.dalrerex.scheduleapp.toolbox.action.DISMISS"
        private const val ACTION_SNOOZE = "com.dalrerex.scheduleapp.toolbox.action.SNOOZE"
        private const val ACTION_STATUS_DISMISS = "com.dalrerex.scheduleapp.toolbox.action.STATUS_DISMISS"
        private const val ACTION_STATUS_SHOW = "com.dalrerex.scheduleapp.toolbox.action.STATUS_SHOW"
        private const val ACTION_STATUS_SNOOZE = "com.dalrerex.scheduleapp.toolbox.action.STATUS_SNOOZE"
        private const val EXTRA_DATE = "date"
        private const val EXTRA_ALARM_ENABLED = "alarm_enabled"
        private const val EXTRA_NOTIFICATION_ENABLED = "notification_enabled"
        private const val EXTRA_IS_ESCALATION = "is_escalation"
        private const val TAG = "ToolboxRingService"
        /**
         * The alarm ring notification and the foreground placeholder for alarm reminders use this
         * id.
         */
        private const val NOTIFICATION_ID = 4301

        /** Id used for non-alarm (notification-only) reminders so they don't clobber the alarm id. */
        private const val PLAIN_NOTIFICATION_ID = 4302

        /**
         * These actions are matched first in onStartCommand and never bring the service to the
         * foreground.
         */
        private val STATUS_ACTIONS = setOf(
            ACTION_STATUS_DISMISS,
            ACTION_STATUS_SHOW,
            ACTION_STATUS_SNOOZE,
        )

        /**
         * This is the entry point for scheduled reminders. It carries all four extras, including
         * the escalation flag, which snoozes never set.
         */
        fun intentFor(context: Context, reminder: ToolboxReminder): Intent = Intent(context, ToolboxRingService::class.java).putExtra(EXTRA_DATE, reminder.date).putExtra(EXTRA_ALARM_ENABLED, reminder.alarmEnabled).putExtra(EXTRA_NOTIFICATION_ENABLED, reminder.notificationEnabled).putExtra(EXTRA_IS_ESCALATION, reminder.isEscalation)

        fun stopActiveRing(context: Context) {
            // ACTION_DISMISS needs no date, so this stops whatever is ringing. A plain
            // startService is enough because that path never calls startForeground.
            context.startService(Intent(context, ToolboxRingService::class.java).setAction(ACTION_DISMISS))
        }

        /**
         * Convenience helper for callers that want to stop any active ring and immediately clear
         * the toolbox notifications.
         */
        fun stopRingAndClearNotifications(context: Context) {
            // Ask the service to stop any active ring (which will call ServiceCompat.stopForeground)
            stopActiveRing(context)
            // Cancel both potential notification IDs
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            // Cancelling here covers a reminder posted after DETACH, or notifications left if the
            // service was not running to handle the dismiss.
            NotificationManagerCompat.from(context).cancel(PLAIN_NOTIFICATION_ID)
        }
    }
}

/**
 * Each call builds a new store object over the same file in the app's files directory. The service
 * caches no preferences between calls.
 */
internal fun preferencesStore(context: Context): FileToolboxPreferencesStore =
    FileToolboxPreferencesStore(File(context.filesDir, "toolbox_preferences.json"))

/**
 * The confirmed-check store is keyed by date. onStartCommand tests containsKey(date) on it to skip
 * checked dates.
 */
internal fun confirmedCheckStore(context: Context): FileToolboxConfirmedCheckStore =
    FileToolboxConfirmedCheckStore(File(context.filesDir, "toolbox_confirmed_checks.json"))
