package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxReminderSetStore
import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.CombinedEffectiveDayMap
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Rebuilds the end-of-shift Toolbox reminders + pending alarms from the combined
 * revision day map → resolved effective rule code → resolved interval end.
 */
object ToolboxReminderRegenerator {
    /**
     * Each call fully regenerates the pending set: every previously-armed alarm is
     * cancelled first, then one alarm is scheduled per armed build date. When a
     * [ToolboxConfirmedCheckStore] is supplied, dates it holds as confirmed are not
     * armed. Persists the new [ToolboxReminderSet] via [reminderSetStore] and returns
     * it. Returns null (and clears the store) when there is no schedule, so a stale
     * build can never act on reminders for a different revision.
     */
    fun regenerate(
        activeSchedules: List<EffectiveSchedule>,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        toolboxPreferences: ToolboxPreferences,
        reminderSetStore: ToolboxReminderSetStore,
        scheduler: ToolboxAlarmScheduler,
        clock: Clock = Clock.systemDefaultZone(),
        disabledDates: Set<String> = emptySet(),
        confirmedCheckStore: ToolboxConfirmedCheckStore? = null,
    ): ToolboxReminderSet? {
        // Full regenerate: cancel every previously-armed Toolbox alarm before
        // scheduling the new set, so a removed/changed date never leaves a pending
        // alarm firing for a revision the model no longer shows.
        val previous = reminderSetStore.get()
        // Cancelling runs before the empty check, so an empty schedule list still cancels every
        // stored alarm.
        for (reminder in previous?.reminders?.values.orEmpty()) scheduler.cancel(reminder.requestCode)

        if (activeSchedules.isEmpty()) {
            reminderSetStore.clear()
            return null
        }

        val today = LocalDate.now(clock)
        val zone = clock.zone
        // associateBy keeps the last reminder if two share a date.
        val built = CombinedEffectiveDayMap
            .merge(activeSchedules)
            .values
            .mapNotNull { day -> buildReminder(day.date, day.effectiveValue, dictionary, numericOverrides, fallbackAnchors, today, zone, toolboxPreferences, disabledDates) }
            .associateBy { it.date }

        // Schedule every built reminder that is armable and whose date is not confirmed.
        val now = Instant.now(clock).toEpochMilli()
        // Without a confirmed-check store, no date counts as confirmed.
        val confirmedDates = confirmedCheckStore?.get()?.checks?.keys ?: emptySet<String>()
        built.values
            .filter { isReminderArmed(it, toolboxPreferences, now, confirmedDates) }
            .forEach(scheduler::schedule)

        // Revision and employee ids come from the first schedule only, even when several schedules
        // were merged.
        val reference = activeSchedules.first()
        return ToolboxReminderSet(
            revisionId = reference.revisionId,
            employeeId = reference.employeeId,
            reminders = built,
        ).also(reminderSetStore::set)
    }

    private fun buildReminder(
        date: String,
        rawCode: String,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        today: LocalDate,
        zone: ZoneId,
        prefs: ToolboxPreferences,
        excludedDates: Set<String>,
    ): ToolboxReminder? {
        // An unparseable date yields no reminder instead of failing the whole regenerate.
        val shiftDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null
        // Today's date is kept; a fire time already past on today is dropped later by
        // isReminderArmed.
        if (shiftDate.isBefore(today)) return null // Hard future-only.
        val interval = ShiftTimes.resolveInterval(rawCode, dictionary, numericOverrides, fallbackAnchors) ?: return null
        if (interval.shiftType == ShiftType.TRAINING) return null // Training never reminds.
        // The alarm fires the lead time before the shift interval ends; a 15-minute lead moves it
        // 900,000 ms earlier. The Long literal keeps the product in Long arithmetic.
        val fireAt = ShiftTimes.intervalEndEpochMillis(shiftDate, interval, zone) - prefs.leadTimeMinutes * 60_000L
        // Disabled dates are still built and persisted with enabled false, so the per-date
        // override survives in the stored set while isReminderArmed skips them.
        return ToolboxReminder(
            date = date,
            fireAtEpochMillis = fireAt,
            requestCode = toolboxRequestCodeForDate(date),
            enabled = date !in excludedDates,
            alarmEnabled = prefs.alarmEnabled,
            notificationEnabled = prefs.notificationEnabled,
        )
    }

}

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
