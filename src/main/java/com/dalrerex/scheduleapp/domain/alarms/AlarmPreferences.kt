package com.dalrerex.scheduleapp.domain.alarms

import kotlinx.serialization.Serializable

/**
 * Only the day and night offsets lack defaults, so stored data without them fails to decode. Every
 * other field may be missing and takes its default. A new field needs a default, or older stored
 * preferences will no longer load.
 */
@Serializable
data class AlarmPreferences(
    val dayOffsetMinutes: Int,
    val nightOffsetMinutes: Int,
    val batteryExemptionRequested: Boolean = false,
    val dayConfigured: Boolean = false,
    val nightConfigured: Boolean = false,
    /** Stored as a string form (ringtone URI string). */
    val alarmSoundUri: String? = null,
    val alarmSoundDisplayName: String? = null,
    // TR shift alarm offset; defaults to 60 minutes.
    val trOffsetMinutes: Int = DEFAULT_OFFSET_MINUTES,
    val trConfigured: Boolean = false,
    // Each shift type has independent alarm/notification toggles.
    // Alarms default to on, notifications default to off.
    val dayAlarmEnabled: Boolean = true,          // Day shift alarm
    val dayNotificationEnabled: Boolean = false,  // Day shift notification
    val nightAlarmEnabled: Boolean = true,        // Night shift alarm
    val nightNotificationEnabled: Boolean = false, // Night shift notification
    val trAlarmEnabled: Boolean = true,           // TR shift alarm
    val trNotificationEnabled: Boolean = false,   // TR shift notification
    // gateUnlocked: whether the gate has been unlocked.
    // gatePromptShown: whether the gate prompt has already been shown.
    val gateUnlocked: Boolean = false,
    val gatePromptShown: Boolean = false,
    // gateMigrationChecked: one-shot marker for the gate migration check.
    val gateMigrationChecked: Boolean = false,
    // anchorMigrationChecked: one-shot marker for the anchor migration check.
    val anchorMigrationChecked: Boolean = false
)

/** Default alarm offset before shift start, in minutes. */
const val DEFAULT_OFFSET_MINUTES = 60
