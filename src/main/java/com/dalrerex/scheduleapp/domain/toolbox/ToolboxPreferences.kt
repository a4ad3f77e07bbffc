/*
 * Holds one immutable set of toolbox settings, covering reminder lead time, alarm, notification,
 * records, cleanup retention, gate flags and alarm sound, that kotlinx.serialization can encode
 * and decode; every field has a default, so input missing a field decodes to that default.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

/**
 * All fields are val, so changes are made with copy. soundUri and soundDisplayName are separate
 * nullable fields that nothing here keeps in step.
 */
@Serializable
data class ToolboxPreferences(
    /** Minutes before trigger for early reminder. */
    val leadTimeMinutes: Int = DEFAULT_LEAD_TIME_MINUTES,
    /** System alarm sound + vibrate. */
    val alarmEnabled: Boolean = true,
    /** Status-bar notification. */
    val notificationEnabled: Boolean = false,
    /** True once user has made an explicit configuration choice. */
    val configured: Boolean = false,
    /** Whether records are kept. */
    val recordsEnabled: Boolean = true,
    /** Retention in days for cleanup, or null when not set. */
    val cleanupRetentionDays: Int? = null,
    val gateUnlocked: Boolean = false,
    val gatePromptShown: Boolean = false,
    val gateMigrationChecked: Boolean = false,
    /** Custom alarm sound URI, or null for default system alarm. */
    val soundUri: String? = null,
    /** Display name of [soundUri]. */
    val soundDisplayName: String? = null,
    /** Vibrate when alarm fires. */
    val vibrationEnabled: Boolean = true,
)
