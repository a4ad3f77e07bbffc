@file:JvmName("BootAlarmRescheduleReceiverKt")

package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.isAlarmArmed
import java.time.LocalDate

/** True when this alarm should be re-armed after boot (still armed and dated today or later). */
fun shouldRearmOnBoot(
    alarm: ScheduledAlarm,
    preferences: AlarmPreferences,
    today: LocalDate,
    nowEpochMillis: Long,
): Boolean {
    // The armed check comes first, so a disabled alarm is skipped even when its date is still
    // ahead.
    if (!isAlarmArmed(alarm, preferences, nowEpochMillis)) return false
    // A date that LocalDate.parse rejects is never re-armed and does not throw.
    val shiftDate = runCatching { LocalDate.parse(alarm.date) }.getOrNull() ?: return false
    // Shift today is re-armed; a date before today is a missed past-day alarm.
    return !shiftDate.isBefore(today)
}
