/*
 * Holds one shift alarm for a date: when it fires, its request code and its on/off switches.
 */
package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.domain.rules.ShiftType
import kotlinx.serialization.Serializable

/**
 * All flags default to on except notificationEnabled.
 */
@Serializable
data class ScheduledAlarm(
    val date: String,
    val shiftType: ShiftType,
    val fireAtEpochMillis: Long,
    val requestCode: Int,
    val enabled: Boolean = true,
    val alarmEnabled: Boolean = true,
    val notificationEnabled: Boolean = false,
)
