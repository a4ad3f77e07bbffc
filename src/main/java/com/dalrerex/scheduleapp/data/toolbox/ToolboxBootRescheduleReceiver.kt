package com.dalrerex.scheduleapp.data.toolbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.isReminderArmed
import java.io.File
import java.time.LocalDate

/**
 * Decides whether a stored reminder should be re-armed after a reboot: it must
 * still be armed, its date must parse, and that date must not be before [today].
 */
internal fun shouldRearmToolboxReminderOnBoot(
    reminder: ToolboxReminder,
    preferences: ToolboxPreferences,
    today: LocalDate,
    nowEpochMillis: Long,
    confirmedDates: Set<String> = emptySet(),
): Boolean {
    if (!isReminderArmed(reminder, preferences, nowEpochMillis, confirmedDates)) return false
    // A date that fails to parse counts as not re-armable instead of throwing, so one bad entry
    // cannot stop the boot pass.
    val tickDate = runCatching { LocalDate.parse(reminder.date) }.getOrNull() ?: return false
    // A reminder dated today still passes; only dates strictly before today are dropped.
    return !tickDate.isBefore(today)
}

/**
 * Re-arms the stored reminder plan, and the stored escalation plan while records
 * are enabled, after the device has booted.
 */
class ToolboxBootRescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The application context is used because the background thread outlives this onReceive
        // call.
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish() sits in finally so
        // it runs even if re-arming throws.
        val pending = goAsync()
        // file reads and scheduling run off the main thread; finish() releases the broadcast
        Thread {
            try {
                rearmFutureReminders(appContext)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun rearmFutureReminders(context: Context) {
        val preferences = FileToolboxPreferencesStore(
            File(context.filesDir, PREFERENCES_FILE_NAME)
        ).get()
        val scheduler = AndroidToolboxAlarmScheduler(context)
        // Today and now are read once, so every reminder in both sets is judged against the same
        // moment.
        val today = LocalDate.now()
        val nowEpochMillis = System.currentTimeMillis()
        // Only the dates (map keys) of confirmed checks are needed for the armed check.
        val confirmedDates = FileToolboxConfirmedCheckStore(
            File(context.filesDir, CONFIRMED_CHECKS_FILE_NAME)
        ).get().checks.keys
        val set = FileToolboxReminderSetStore(
            File(context.filesDir, REMINDER_SET_FILE_NAME)
        ).get()
        (set?.reminders ?: emptyMap()).values
            .filter { shouldRearmToolboxReminderOnBoot(it, preferences, today, nowEpochMillis, confirmedDates) }
            .forEach { scheduler.schedule(it) }

        // escalation reminders are re-armed only while records are enabled
        val escalationSet = FileToolboxReminderSetStore(
            File(context.filesDir, ESCALATION_SET_FILE_NAME)
        ).get()
        (escalationSet?.reminders ?: emptyMap()).values
            .filter {
                preferences.recordsEnabled &&
                    shouldRearmToolboxReminderOnBoot(it, preferences, today, nowEpochMillis, confirmedDates)
            }
            .forEach { scheduler.schedule(it) }
    }

    companion object {
        /**
         * All four files are resolved under filesDir; changing a name here points the read at a
         * different file.
         */
        const val PREFERENCES_FILE_NAME = "toolbox_preferences.json"
        const val REMINDER_SET_FILE_NAME = "toolbox_reminder_set.json"
        const val ESCALATION_SET_FILE_NAME = "toolbox_escalation_set.json"
        const val CONFIRMED_CHECKS_FILE_NAME = "toolbox_confirmed_checks.json"
    }
}
