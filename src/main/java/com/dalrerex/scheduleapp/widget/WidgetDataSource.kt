/*
 * Gives widget code access to the app's schedule, holiday, rules and alarm data by opening the
 * file stores under filesDir on every call, so no store object is kept between reads. The active
 * schedules feed both the merged day map and the tracked-shift state, and alarm sets are merged by
 * date. A shared counter flow signals when cached widget reads are stale: callers bump it after
 * data changes, and compositions keyed on it read again.
 */
package com.dalrerex.scheduleapp.widget

import android.content.Context
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.isAlarmArmed as isScheduledAlarmArmed
import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleSlotResolver
import com.dalrerex.scheduleapp.domain.revision.CombinedDateKeyedMap
import com.dalrerex.scheduleapp.domain.revision.CombinedEffectiveDayMap
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.toolbox.TrackedShiftResolver
import com.dalrerex.scheduleapp.domain.toolbox.TrackedShiftState
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the widgets read, straight from the app's file stores under filesDir. Every read opens the
 * stores afresh; [refreshTrigger] tells running widget compositions to read again.
 */
object WidgetDataSource {
    /**
     * The counter is only ever incremented, so each bump yields a value different from the last
     * one, and StateFlow emits only when the value changes.
     */
    private val refreshCounter = MutableStateFlow(0L)

    /** Emits a new value on every [bump]; widget content keys its cached reads on it. */
    val refreshTrigger: StateFlow<Long> = refreshCounter.asStateFlow()

    /**
     * update applies the increment atomically, so bumps arriving from several threads are not
     * lost.
     */
    fun bump() {
        refreshCounter.update { it + 1 }
    }

    /** Current and next active schedules' days, first wins per date. */
    fun combinedEffectiveDays(context: Context): Map<String, EffectiveDayValue> =
        CombinedEffectiveDayMap.merge(activeEffectiveSchedules(context))

    /**
     * It returns a Set, so the per-cell holiday check in the calendar is a membership lookup.
     */
    fun publicHolidayDates(context: Context): Set<LocalDate> =
        FilePublicHolidaysStore(
            File(context.filesDir, "public_holidays.json"),
            FileRevisionStore(File(context.filesDir, "revision_store")),
        ).get().dates()

    /**
     * The file is read again on every call, including from trackedShiftState, so each caller sees
     * the current content.
     */
    fun rulesDictionary(context: Context): RulesDictionary =
        FileRulesDictionaryStore(File(context.filesDir, "rules_dictionary.json")).get()

    /** Every stored alarm set's alarms, keyed by date, first wins per date. */
    fun combinedAlarms(context: Context): Map<String, ScheduledAlarm> =
        CombinedDateKeyedMap.merge(
            FileAlarmSetStore(File(context.filesDir, "alarm_set")).getAll().map { it.alarms },
        )

    /**
     * It combines the active schedules with the rules, numeric time overrides, shift-type anchors
     * and confirmed checks, and each of these is read fresh from its own file.
     */
    fun trackedShiftState(context: Context): TrackedShiftState =
        TrackedShiftResolver.resolve(
            activeEffectiveSchedules(context),
            rulesDictionary(context),
            FileNumericTimeOverridesStore(File(context.filesDir, "numeric_time_overrides.json")).get(),
            FileShiftTypeAnchorStore(File(context.filesDir, "shift_type_anchors.json")).get(),
            FileToolboxConfirmedCheckStore(File(context.filesDir, "toolbox_confirmed_checks.json")).get(),
        )

    /** True when the alarm stored for [date] is armed by [isScheduledAlarmArmed]; no alarm gives false. */
    fun isAlarmArmed(context: Context, date: String): Boolean {
        // Because all alarm sets are merged first, the alarm for a date is taken from the first
        // set that holds that date.
        val alarm = combinedAlarms(context)[date] ?: return false
        val preferences = FileAlarmPreferencesStore(File(context.filesDir, "alarm_preferences.json")).get()
        // Armed status is judged against the current wall clock, so the same stored alarm can read
        // as armed now and not armed later.
        return isScheduledAlarmArmed(alarm, preferences, System.currentTimeMillis())
    }

    /**
     * combinedEffectiveDays and trackedShiftState both go through this method, so they resolve the
     * active slots the same way.
     */
    private fun activeEffectiveSchedules(context: Context): List<EffectiveSchedule> =
        ActiveScheduleSlotResolver.resolveEffectiveSchedules(
            FileActiveScheduleStore(File(context.filesDir, "active_schedule")),
            FileEffectiveScheduleStore(File(context.filesDir, "effective_schedule")),
        )
}
