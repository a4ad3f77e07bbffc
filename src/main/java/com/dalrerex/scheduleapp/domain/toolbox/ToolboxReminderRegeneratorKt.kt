@file:JvmName("ToolboxReminderRegeneratorKt")

package com.dalrerex.scheduleapp.domain.toolbox

/**
 * A reminder's alarm should be armed only when it is user-enabled, has alarm or
 * notification delivery enabled, is still in the future, Toolbox is configured and
 * the privacy gate is unlocked, and the date has NOT been confirmed.
 *
 * Confirmation is keyed by date alone.
 */
internal fun isReminderArmed(
    reminder: ToolboxReminder,
    preferences: ToolboxPreferences,
    nowEpochMillis: Long,
    confirmedDates: Set<String> = emptySet(),
): Boolean =
    reminder.enabled &&
        (reminder.alarmEnabled || reminder.notificationEnabled) &&
        reminder.fireAtEpochMillis > nowEpochMillis &&
        preferences.configured &&
        preferences.gateUnlocked &&
        reminder.date !in confirmedDates
