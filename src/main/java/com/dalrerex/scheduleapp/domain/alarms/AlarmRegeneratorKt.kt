package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.domain.rules.ShiftType

/**
 * An alarm is armed when its master toggle ([ScheduledAlarm.enabled]) is on,
 * at least one of `alarmEnabled`/`notificationEnabled` is on, its shift type
 * is configured for arming, and its fire time is still in the future.
 */
fun isAlarmArmed(
    alarm: ScheduledAlarm,
    preferences: AlarmPreferences,
    nowEpochMillis: Long,
): Boolean = alarmArmedStatus(alarm, preferences, nowEpochMillis) == AlarmArmedStatus.ARMED

/**
 * Tri-state counterpart to [isAlarmArmed] that tells an EXPIRED entry apart
 * from a plainly-off one.
 */
fun alarmArmedStatus(
    alarm: ScheduledAlarm,
    preferences: AlarmPreferences,
    nowEpochMillis: Long,
): AlarmArmedStatus {
    // Turning off both the alarm and the notification counts as off, whatever the fire time.
    if (!alarm.enabled || (!alarm.alarmEnabled && !alarm.notificationEnabled)) return AlarmArmedStatus.NOT_ARMED
    if (!isConfiguredForArming(alarm.shiftType, preferences)) return AlarmArmedStatus.NOT_ARMED
    // The comparison is strict, so a fire time equal to now is EXPIRED.
    return if (alarm.fireAtEpochMillis > nowEpochMillis) AlarmArmedStatus.ARMED else AlarmArmedStatus.EXPIRED
}

/**
 * `false` while the global gate is locked, regardless of any per-type
 * configuration.
 */
private fun isConfiguredForArming(shiftType: ShiftType, preferences: AlarmPreferences): Boolean {
    // Locked gate means every type is NOT_ARMED.
    if (!preferences.gateUnlocked) return false
    return when (shiftType) {
        ShiftType.DAY -> preferences.dayConfigured
        ShiftType.NIGHT -> preferences.nightConfigured
        ShiftType.TRAINING -> preferences.trConfigured
    }
}
