/*
 * Rings or reminds for one shift when an alarm fires, and handles the Dismiss and Snooze actions
 * of its own notifications. onStartCommand is the single entry point. Action intents stop sound
 * and vibration and clear the plain reminder; snooze also sets an alarm clock that starts this
 * service again nine minutes later with the same extras. Other intents first take the foreground
 * with a placeholder, then either ring with sound, vibration and a full-screen notification, or
 * post a plain reminder. The mediaPlayer field doubles as the ringing flag and decides whether the
 * placeholder and the plain reminder may take the foreground.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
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
import androidx.core.app.ServiceCompat
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.requestCodeForDate
import java.io.File

/**
 * Foreground service for a shift alarm. When the alarm_enabled extra is true it plays alarm audio,
 * vibrates, and shows Dismiss + Snooze actions on the alarm channel. Otherwise, when notifications
 * are enabled, it posts a plain reminder notification with no sound.
 */
class AlarmRingService : Service() {

    /**
     * Non-null exactly while an alarm rings: it is set at the end of playSound even when no source
     * could be played, and cleared only in stopRinging, so release always has a player to free.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when (action) {
            // Dismiss reads no extras, so stopActiveRing can send it with only the action; it
            // stops whatever rings now, not a particular date.
            ACTION_DISMISS -> {
                stopRinging()
                // A plain reminder outlives the service that posted it, so it is taken away here.
                getSystemService(NotificationManager::class.java)?.cancel(PLAIN_NOTIFICATION_ID)
                stopSelf(startId)
                return START_NOT_STICKY
            }
            // The snooze intent carries the date, shift and mode flags of the notification it came
            // from, and scheduleSnooze copies them into the next alarm; intent is non-null here
            // because its action matched.
            ACTION_SNOOZE -> {
                stopRinging()
                getSystemService(NotificationManager::class.java)?.cancel(PLAIN_NOTIFICATION_ID)
                scheduleSnooze(intent!!)
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        // Missing extras take the defaults of a ringing alarm: alarm_enabled true and
        // notification_enabled false. A null intent therefore leaves date null and ends in the
        // early stop below.
        val date = intent?.getStringExtra("date")
        val shiftTypeName = intent?.getStringExtra("shift_type")
        val alarmEnabled = intent?.getBooleanExtra("alarm_enabled", true) ?: true
        val notificationEnabled = intent?.getBooleanExtra("notification_enabled", false) ?: false
        Log.i(TAG, "onStartCommand: date=$date shiftType=$shiftTypeName alarmEnabled=$alarmEnabled notificationEnabled=$notificationEnabled")
        // Runs before the extras are checked. A start from getForegroundService must call
        // startForeground even when the service then exits at once. A ringing alarm already holds
        // the foreground, and a plain reminder's placeholder would replace it.
        if (mediaPlayer == null) startForegroundPlaceholder(alarmEnabled)
        // Without a date or shift there is nothing to show, so the placeholder is removed and this
        // start is ended.
        if (date == null || shiftTypeName == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Alarm mode wins when both flags are set. Example: alarm_enabled true with
        // notification_enabled true goes to startRinging and posts no plain reminder.
        if (alarmEnabled) {
            startRinging(date, shiftTypeName)
        } else if (notificationEnabled) {
            postPlainReminder(date, shiftTypeName, startId)
        } else {
            // Neither mode is requested, so the placeholder is taken down and the start ends
            // without a notification.
            Log.e(TAG, "Both alarmEnabled and notificationEnabled are false for date=$date - should be unreachable")
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Releases the player and cancels vibration when the service is destroyed, so sound does not
     * outlive it.
     */
    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    /**
     * Uses the same channel and notification id that the following ring or reminder posts under,
     * so the later call replaces this placeholder in place: NOTIFICATION_ID on the alarm channel
     * for rings, PLAIN_NOTIFICATION_ID on the shift channel for reminders. Both channels are
     * ensured because the choice depends on alarmEnabled.
     */
    private fun startForegroundPlaceholder(alarmEnabled: Boolean) {
        AlarmNotificationChannel.ensureCreated(this)
        ShiftNotificationChannel.ensureCreated(this)
        val channelId = if (alarmEnabled) AlarmNotificationChannel.CHANNEL_ID else ShiftNotificationChannel.CHANNEL_ID
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.alarm_ring_checking_placeholder))
            .build()
        // The special-use type is passed only on API 34 and above; older releases get 0.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        val notificationId = if (alarmEnabled) NOTIFICATION_ID else PLAIN_NOTIFICATION_ID
        ServiceCompat.startForeground(
            this,
            notificationId,
            notification,
            foregroundServiceType,
        )
    }

    /**
     * Turns the service into a foreground alarm. It builds the full-screen, dismiss and snooze
     * intents, replaces the placeholder under NOTIFICATION_ID, then starts looping sound and
     * repeating vibration that run until stopRinging.
     */
    private fun startRinging(date: String, shiftTypeName: String) {
        AlarmNotificationChannel.ensureCreated(this)
        // One request code per date is shared by three PendingIntents. They stay distinct because
        // one is an activity intent and the two service intents carry different actions. A later
        // ring for the same date updates them in place through FLAG_UPDATE_CURRENT.
        val requestCode = requestCodeForDate(date)
        val fullScreenIntent = PendingIntent.getActivity(
            this,
            requestCode,
            AlarmRingActivity.intentFor(this, date, shiftTypeName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val dismissIntent = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, AlarmRingService::class.java).apply {
                action = ACTION_DISMISS
                putExtra("date", date)
                putExtra("shift_type", shiftTypeName)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val snoozeIntent = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, AlarmRingService::class.java).apply {
                action = ACTION_SNOOZE
                putExtra("date", date)
                putExtra("shift_type", shiftTypeName)
                // The snooze keeps alarm mode, so the snoozed alarm rings again rather than
                // posting a plain reminder.
                putExtra("alarm_enabled", true)
                putExtra("notification_enabled", false)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it leaves only through
        // Dismiss, Snooze or stopForeground. The full-screen intent opens AlarmRingActivity for
        // this date and shift.
        val builder = NotificationCompat.Builder(this, AlarmNotificationChannel.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.alarm_ring_notification_title))
            .setContentText(getString(R.string.alarm_ring_notification_text, date, shiftTypeName))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenIntent, true)
            .addAction(0, getString(R.string.alarm_ring_dismiss), dismissIntent)
            .addAction(0, getString(R.string.alarm_ring_snooze), snoozeIntent)

        val notification = builder.build()
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            foregroundServiceType,
        )

        playSound()
        vibrate()
    }

    /**
     * Plays the stored alarm sound, read from the preferences file shared with the boot receiver,
     * looping on the alarm stream. A missing, unparsable or unplayable URI falls back to the
     * user's default alarm ringtone, or to the system default alarm sound when no user default is
     * set.
     */
    private fun playSound() {
        val preferencesFile = File(filesDir, BootAlarmRescheduleReceiver.PREFERENCES_FILE_NAME)
        val storedUri = FileAlarmPreferencesStore(preferencesFile).get().alarmSoundUri
        // An unparsable string yields null and goes straight to the fallback.
        val soundUri = storedUri?.let { runCatching { Uri.parse(it) }.getOrNull() }
        val defaultUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        val player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            isLooping = true
        }
        val started = if (soundUri != null) {
            runCatching {
                player.setDataSource(this, soundUri)
                player.prepare()
                player.start()
            }.isSuccess
        } else {
            false
        }
        if (!started) {
            // Fall back to the system alarm sound when no custom sound is set or it failed to play.
            runCatching {
                // reset returns the player to its idle state after a failed setDataSource or
                // prepare, so the attributes and looping are applied again before the default
                // source is tried. A failure here is also caught, and vibration still runs.
                player.reset()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                player.isLooping = true
                player.setDataSource(this, defaultUri)
                player.prepare()
                player.start()
            }
        }
        // Stored even when neither source started, so mediaPlayer marks the ring as active and
        // stopRinging releases it.
        mediaPlayer = player
    }

    /**
     * Repeats until cancelled. Timings alternate off and on, starting with off: 0 ms off, 800 ms
     * on, 800 ms off. Repeat index 0 restarts the pattern from its beginning, giving a 1.6 second
     * cycle.
     */
    private fun vibrate() {
        val vibrator = getSystemService(Vibrator::class.java) ?: return
        val timings = longArrayOf(0, 800, 800)
        vibrator.vibrate(
            VibrationEffect.createWaveform(timings, 0),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
        )
    }

    /**
     * Runs even when nothing rings: a null player is skipped, while the vibrator cancel and
     * stopForeground still run. Stop and release are wrapped separately so that release still runs
     * when stop throws.
     */
    private fun stopRinging() {
        mediaPlayer?.apply {
            runCatching { stop() }
            runCatching { release() }
        }
        mediaPlayer = null
        getSystemService(Vibrator::class.java)?.cancel()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Posts the reminder form of the notification on the shift channel. Its Dismiss and Snooze
     * keep reminder mode, so the snooze posts a reminder again instead of ringing.
     */
    private fun postPlainReminder(date: String, shiftTypeName: String, startId: Int) {
        ShiftNotificationChannel.ensureCreated(this)
        val requestCode = requestCodeForDate(date)
        val dismissIntent = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, AlarmRingService::class.java).apply {
                action = ACTION_DISMISS
                putExtra("date", date)
                putExtra("shift_type", shiftTypeName)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val snoozeIntent = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, AlarmRingService::class.java).apply {
                action = ACTION_SNOOZE
                putExtra("date", date)
                putExtra("shift_type", shiftTypeName)
                putExtra("alarm_enabled", false)
                putExtra("notification_enabled", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = PlainReminderNotification.build(
            context = this,
            channelId = ShiftNotificationChannel.CHANNEL_ID,
            title = getString(R.string.alarm_ring_notification_title),
            text = getString(R.string.alarm_ring_notification_text, date, shiftTypeName),
            dismissLabel = getString(R.string.alarm_ring_dismiss),
            dismissIntent = dismissIntent,
            snoozeLabel = getString(R.string.alarm_ring_snooze),
            snoozeIntent = snoozeIntent,
        )
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // While another date's alarm rings, the service stays in the foreground under that alarm
        // and the reminder is posted on its own.
        if (mediaPlayer != null) {
            getSystemService(NotificationManager::class.java)?.notify(PLAIN_NOTIFICATION_ID, notification)
            return
        }
        ServiceCompat.startForeground(this, PLAIN_NOTIFICATION_ID, notification, foregroundServiceType)
        // Leave the reminder posted but drop foreground state - this service only exists to show one reminder.
        // Detached, so the reminder outlives this service when it stops right below.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        // stopSelf with this startId ends the service only if no later start has arrived, so a
        // ring started meanwhile keeps it alive.
        stopSelf(startId)
    }

    /**
     * Arms a one-shot alarm clock nine minutes from now that starts this service again with the
     * copied extras. It does nothing when date, shift or AlarmManager is missing.
     */
    private fun scheduleSnooze(intent: Intent) {
        val date = intent.getStringExtra("date") ?: return
        val shiftTypeName = intent.getStringExtra("shift_type") ?: return
        val alarmEnabled = intent.getBooleanExtra("alarm_enabled", true)
        val notificationEnabled = intent.getBooleanExtra("notification_enabled", false)
        val alarmManager = getSystemService(AlarmManager::class.java) ?: return
        // The offset keeps the snooze PendingIntent apart from the date's scheduled alarm, which
        // uses the unshifted code, so the two can be armed and cancelled separately. Example: a
        // date code of 20 gives snooze code 1,000,020.
        val requestCode = requestCodeForDate(date) + SNOOZE_REQUEST_CODE_OFFSET
        // SNOOZE_MINUTES of 9 gives 9 × 60,000 = 540,000 ms after now.
        val triggerAt = System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L
        // The system shows this as the alarm clock's detail action; it opens the main screen.
        val showIntent = PendingIntent.getActivity(
            this,
            requestCode,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Carries no action, so the restarted service goes through the ringing or reminder path of
        // onStartCommand.
        val operation = PendingIntent.getForegroundService(
            this,
            requestCode,
            Intent(this, AlarmRingService::class.java).apply {
                putExtra("date", date)
                putExtra("shift_type", shiftTypeName)
                putExtra("alarm_enabled", alarmEnabled)
                putExtra("notification_enabled", notificationEnabled)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(triggerAt, showIntent),
            operation,
        )
    }

    companion object {
        private const val TAG = "AlarmRingService"
        private const val NOTIFICATION_ID = 4201
        private const val PLAIN_NOTIFICATION_ID = 4202
        private const val SNOOZE_REQUEST_CODE_OFFSET = 1_000_000
        private const val SNOOZE_MINUTES = 9
        private const val ACTION_DISMISS = "com.dalrerex.scheduleapp.alarms.action.DISMISS"
        private const val ACTION_SNOOZE = "com.dalrerex.scheduleapp.alarms.action.SNOOZE"

        /**
         * Builds the extras that onStartCommand reads; AndroidAlarmScheduler wraps this intent for
         * each scheduled alarm.
         */
        fun intentFor(context: Context, alarm: ScheduledAlarm): Intent =
            Intent(context, AlarmRingService::class.java).apply {
                putExtra("date", alarm.date)
                putExtra("shift_type", alarm.shiftType.name)
                putExtra("alarm_enabled", alarm.alarmEnabled)
                putExtra("notification_enabled", alarm.notificationEnabled)
            }

        /**
         * Sends a dismiss with no date, which stops any current ring and removes the plain
         * reminder.
         */
        fun stopActiveRing(context: Context) {
            val intent = Intent(context, AlarmRingService::class.java).apply {
                action = ACTION_DISMISS
            }
            context.startService(intent)
        }
    }
}
