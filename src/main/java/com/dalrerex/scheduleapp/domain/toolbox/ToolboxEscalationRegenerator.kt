/*
 * Rebuilds escalation alarms for toolbox checks. It cancels each reminder in the stored set. If
 * schedules exist and records are enabled, it then builds one reminder for each upcoming
 * non-training shift day, firing at that shift's end. Only reminders that are still armed go to
 * the scheduler, but the whole set is stored so the next run can cancel it. The order matters:
 * cancel, build, schedule, then persist.
 */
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

object ToolboxEscalationRegenerator {

  fun regenerate(
    activeSchedules: List<EffectiveSchedule>,
    dictionary: RulesDictionary,
    numericOverrides: NumericTimeOverrides,
    fallbackAnchors: ShiftTypeAnchors,
    toolboxPreferences: ToolboxPreferences,
    escalationSetStore: ToolboxReminderSetStore,
    scheduler: ToolboxAlarmScheduler,
    clock: Clock = Clock.systemDefaultZone(),
    disabledDates: Set<String> = emptySet(),
    confirmedCheckStore: ToolboxConfirmedCheckStore? = null
  ): ToolboxReminderSet? {
    // Cancelling first stops reminders that are no longer generated (past days, removed shifts)
    // from still firing.
    escalationSetStore.get()?.reminders?.values?.forEach { reminder ->
      scheduler.cancel(reminder.requestCode)
    }

    // With no schedule or with records turned off, the stored set is cleared so nothing stale
    // remains, and null is returned.
    if (activeSchedules.isEmpty() || !toolboxPreferences.recordsEnabled) {
      escalationSetStore.clear()
      return null
    }

    val today = LocalDate.now(clock)
    val zone = clock.zone

    val mergedDays = CombinedEffectiveDayMap.merge(activeSchedules).values

    // associateBy on date keeps only the last reminder when two days share a date.
    val reminders = mergedDays
      .mapNotNull { day ->
        buildEscalation(
          rawDate = day.date,
          rawCode = day.effectiveValue,
          dictionary = dictionary,
          numericOverrides = numericOverrides,
          fallbackAnchors = fallbackAnchors,
          today = today,
          zone = zone,
          preferences = toolboxPreferences,
          disabledDates = disabledDates
        )
      }
      .associateBy(ToolboxReminder::date)

    // Schedule only the generated reminders that are still armed.
    val nowMillis = Instant.now(clock).toEpochMilli()
    // Confirmed dates let isReminderArmed skip days already checked; without a store, no date
    // counts as confirmed.
    val confirmedDates = confirmedCheckStore?.get()?.checks?.keys ?: emptySet()

    reminders.values
      .filter { reminder ->
        isReminderArmed(
          reminder = reminder,
          preferences = toolboxPreferences,
          nowEpochMillis = nowMillis,
          confirmedDates = confirmedDates
        )
      }
      .forEach(scheduler::schedule)

    // Revision and employee IDs come from the first schedule; the list can't be empty here because
    // of the earlier check.
    return ToolboxReminderSet(
      revisionId = activeSchedules.first().revisionId,
      employeeId = activeSchedules.first().employeeId,
      reminders = reminders
    ).also(escalationSetStore::set)
  }

  private fun buildEscalation(
    rawDate: String,
    rawCode: String,
    dictionary: RulesDictionary,
    numericOverrides: NumericTimeOverrides,
    fallbackAnchors: ShiftTypeAnchors,
    today: LocalDate,
    zone: ZoneId,
    preferences: ToolboxPreferences,
    disabledDates: Set<String>
  ): ToolboxReminder? {
    // Unparseable dates and days before today give no reminder; today itself still qualifies.
    val shiftDate = runCatching { LocalDate.parse(rawDate) }.getOrNull() ?: return null
    if (shiftDate.isBefore(today)) return null
    val interval = ShiftTimes.resolveInterval(
      rawCode = rawCode,
      dictionary = dictionary,
      numericOverrides = numericOverrides,
      fallbackAnchors = fallbackAnchors
    ) ?: return null
    // Codes that resolve to no interval, and training shifts, are skipped.
    if (interval.shiftType == ShiftType.TRAINING) return null
    val intervalEnd = ShiftTimes.intervalEndEpochMillis(shiftDate, interval, zone)
    // Escalation codes sit ESCALATION_REQUEST_CODE_OFFSET below the primary code for the same
    // date, so the two alarms can be armed and cancelled independently.
    return ToolboxReminder(
      date = rawDate,
      fireAtEpochMillis = intervalEnd,
      requestCode = toolboxRequestCodeForDate(rawDate) - ESCALATION_REQUEST_CODE_OFFSET,
      enabled = rawDate !in disabledDates,
      alarmEnabled = preferences.alarmEnabled,
      notificationEnabled = preferences.notificationEnabled,
      isEscalation = true
    )
  }
}
