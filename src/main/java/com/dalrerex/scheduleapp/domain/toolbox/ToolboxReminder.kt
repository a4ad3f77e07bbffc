package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

/**
 * One scheduled end-of-shift Toolbox reminder. [date] is the EFFECTIVE schedule date;
 * [fireAtEpochMillis] is the alarm time; [requestCode] is the deterministic
 * PendingIntent identity so regenerating the model can cancel exactly the pending
 * alarms it replaces. [enabled] is the per-date user override, and [alarmEnabled]/
 * [notificationEnabled] are per-date delivery settings copied from the global
 * Toolbox preferences when the reminder is built.
 */
@Serializable
data class ToolboxReminder(
    val date: String,
    val fireAtEpochMillis: Long,
    val requestCode: Int,
    val enabled: Boolean = true,
    val alarmEnabled: Boolean = true,
    val notificationEnabled: Boolean = false,
    val isEscalation: Boolean = false,
)
