package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.data.alarms.AlarmSetStore
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object AlarmRegenerator {

    /**
     * Rebuilds the alarm set for the current effective schedule. When
     * [effectiveSchedule] is null, every stored alarm is cancelled and the
     * store is cleared. Otherwise the previously stored set for the same
     * revision is cancelled before the new set is scheduled and stored.
     */
    fun regenerate(
        effectiveSchedule: EffectiveSchedule?,
        dictionary: RulesDictionary,
        preferences: AlarmPreferences,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        alarmSetStore: AlarmSetStore,
        alarmScheduler: AlarmScheduler,
        clock: Clock = Clock.systemDefaultZone(),
        disabledDates: Set<String> = emptySet(),
    ): AlarmSet? {
        if (effectiveSchedule == null) {
            // No schedule → cancel every alarm set we own, then clear the store.
            for (alarmSet in alarmSetStore.getAll()) {
                for (alarm in alarmSet.alarms.values) {
                    alarmScheduler.cancel(alarm.requestCode)
                }
            }
            // Runs only after every stored set has been cancelled, so no scheduled alarm is left
            // without a stored record.
            alarmSetStore.clearAll()
            return null
        }

        // Cancel the stored set for this revision before scheduling the new one.
        alarmSetStore.get(effectiveSchedule.revisionId, effectiveSchedule.employeeId)?.let { previous ->
            for (alarm in previous.alarms.values) {
                alarmScheduler.cancel(alarm.requestCode)
            }
        }

        // Today and the zone come from the same clock, so the past-date filter and the fire times
        // agree.
        val today = LocalDate.now(clock)
        val zone = clock.zone
        val alarms = effectiveSchedule.days.values.mapNotNull { day ->
            buildAlarm(
                rawDate = day.date,
                rawCode = day.effectiveValue,
                dictionary = dictionary,
                numericOverrides = numericOverrides,
                fallbackAnchors = fallbackAnchors,
                today = today,
                zone = zone,
                preferences = preferences,
                disabledDates = disabledDates,
            )
        }
            .associateBy { it.date }

        // Only alarms that pass the arm gate reach the scheduler; all built
        // alarms are still stored in the set.
        val nowEpochMillis = Instant.now(clock).toEpochMilli()
        // Every previous alarm for this revision was cancelled above, so alarms that are disabled
        // or expired stay off.
        alarms.values
            .filter { isAlarmArmed(it, preferences, nowEpochMillis) }
            .forEach { alarmScheduler.schedule(it) }

        // The hash covers every input that shapes the set, including the disabled dates.
        val sourceHash = computeAlarmSourceHash(
            effectiveSchedule, dictionary, preferences, numericOverrides, fallbackAnchors, disabledDates,
        )
        val result = AlarmSet(
            revisionId = effectiveSchedule.revisionId,
            employeeId = effectiveSchedule.employeeId,
            alarms = alarms,
            sourceHash = sourceHash,
        )
        alarmSetStore.set(result)
        return result
    }

    private fun buildAlarm(
        rawDate: String,
        rawCode: String,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        today: LocalDate,
        zone: ZoneId,
        preferences: AlarmPreferences,
        disabledDates: Set<String>,
    ): ScheduledAlarm? {
        // A date that cannot be parsed is dropped without error.
        val date = runCatching { LocalDate.parse(rawDate) }.getOrNull() ?: return null
        // Today is kept even when its fire time has passed; that alarm is stored and reports
        // EXPIRED.
        if (date.isBefore(today)) return null
        // A code with no resolvable interval produces no alarm.
        val interval = ShiftTimes.resolveInterval(rawCode, dictionary, numericOverrides, fallbackAnchors) ?: return null
        val shiftType = interval.shiftType
        val (offsetMinutes, alarmEnabled, notificationEnabled) = when (shiftType) {
            ShiftType.DAY -> ShiftAlarmConfig(preferences.dayOffsetMinutes, preferences.dayAlarmEnabled, preferences.dayNotificationEnabled)
            ShiftType.NIGHT -> ShiftAlarmConfig(preferences.nightOffsetMinutes, preferences.nightAlarmEnabled, preferences.nightNotificationEnabled)
            ShiftType.TRAINING -> ShiftAlarmConfig(preferences.trOffsetMinutes, preferences.trAlarmEnabled, preferences.trNotificationEnabled)
        }
        val shiftStartEpochMillis = ShiftTimes.startEpochMillis(date, interval.start, zone)
        // Long arithmetic avoids Int overflow. For example, a 07:00 start with a 60-minute offset
        // gives 3,600,000 ms earlier, so it fires at 06:00. A large offset can move the fire time
        // onto the previous day.
        val fireAtEpochMillis = shiftStartEpochMillis - offsetMinutes * 60_000L
        return ScheduledAlarm(
            // The schedule's original date key, not re-derived from `date`.
            date = rawDate,
            shiftType = shiftType,
            fireAtEpochMillis = fireAtEpochMillis,
            requestCode = requestCodeForDate(rawDate),
            enabled = !disabledDates.contains(rawDate),
            alarmEnabled = alarmEnabled,
            notificationEnabled = notificationEnabled,
        )
    }
}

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
