/*
 * Groups a shift's alarm offset in minutes with its alarm and notification switches.
 */
package com.dalrerex.scheduleapp.domain.alarms

internal data class ShiftAlarmConfig(
    val offsetMinutes: Int,
    val alarmEnabled: Boolean,
    val notificationEnabled: Boolean,
)
