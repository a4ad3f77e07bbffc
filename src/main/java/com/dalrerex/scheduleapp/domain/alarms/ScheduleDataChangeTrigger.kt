package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.data.alarms.AlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.AlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.DisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.NoOpDisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStateStore
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleSlotResolver
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPointerWakeRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPointerWakeScheduler
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxAlarmScheduler
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxEscalationRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.cancelArmedToolboxReminders
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminderRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerMappingContext

import java.time.Clock
import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Single trigger point that schedule-change paths call to regenerate alarms.
 *
 * Each call goes straight through [AlarmRegenerator.regenerate] with the currently
 * persisted settings/overrides so the scheduled OS alarms match the current
 * dictionary.
 */
class ScheduleDataChangeTrigger(
    private val activeScheduleStore: ActiveScheduleStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val preferencesStore: AlarmPreferencesStore,
    private val alarmSetStore: AlarmSetStore,
    private val alarmScheduler: AlarmScheduler,
    private val numericTimeOverridesStore: NumericTimeOverridesStore,
    private val shiftTypeAnchorStore: ShiftTypeAnchorStore,
    private val disabledAlarmDatesStore: DisabledAlarmDatesStore = NoOpDisabledAlarmDatesStore,
    private val widgetRefresher: suspend () -> Unit = {},
    // Optional toolbox collaborators; call sites that don't use them can omit
    // them and rely on the null defaults.
    private val toolboxPreferencesStore: ToolboxPreferencesStore? = null,
    private val toolboxReminderSetStore: ToolboxReminderSetStore? = null,
    private val toolboxAlarmScheduler: ToolboxAlarmScheduler? = null,
    private val toolboxEscalationSetStore: ToolboxReminderSetStore? = null,
    private val toolboxConfirmedCheckStore: ToolboxConfirmedCheckStore? = null,
    private val shiftPointerWakeScheduler: ShiftPointerWakeScheduler? = null,
    private val toolboxServerStateStore: ToolboxServerStateStore? = null,
) {

    /**
     * Resolves the effective schedules of every active schedule slot.
     */
    private fun resolveActiveEffectiveSchedules(): List<EffectiveSchedule> {
        return ActiveScheduleSlotResolver.resolveEffectiveSchedules(activeScheduleStore, effectiveScheduleStore)
    }

    private val widgetRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Regenerate AlarmSets for every active schedule slot and persist them.
     * Defaults the [clock] to system default zone when none is supplied so
     * callers in production paths don't have to thread it through.
     */
    fun regenerate(
        dictionary: RulesDictionary,
        clock: Clock = Clock.systemDefaultZone(),
    ): AlarmSet {
        // The schedules, overrides and anchors are read once and shared by the signature and every
        // regenerator below, so all of them work from the same inputs within one call.
        val effectiveSchedules = resolveActiveEffectiveSchedules()
        val overrides = numericTimeOverridesStore.get()
        val anchors = shiftTypeAnchorStore.get()

        // Drop stored server confirmations when the mapping context they were
        // recorded against no longer matches the current one.
        val signature = ToolboxServerMappingContext.signature(
            activeSchedules = effectiveSchedules,
            dictionary = dictionary,
            numericOverrides = overrides,
            fallbackAnchors = anchors,
            scheduleZone = clock.zone,
        )
        // Stored confirmations are cleared only when there are some and the current mapping
        // signature differs from the recorded one. The new signature is stored together with the
        // empty list. With no confirmations, nothing is written, so the stored hash can stay stale
        // until confirmations exist again.
        toolboxServerStateStore?.let { serverStateStore ->
            val stateBefore = serverStateStore.get()
            if (stateBefore.effectiveConfirmations.isNotEmpty() &&
                stateBefore.mappingContextHash != signature
            ) {
                serverStateStore.set(
                    stateBefore.copy(
                        effectiveConfirmations = emptyList(),
                        mappingContextHash = signature,
                    ),
                )
            }
        }

        // With no active slot, a single regeneration still runs with a null schedule and an empty
        // set is returned. Otherwise `map` regenerates and persists every slot eagerly before
        // `first()` picks the first slot's set, so the returned set covers only that slot.
        val regenerated = if (effectiveSchedules.isEmpty()) {
            // No active schedule: regenerate without a schedule.
            AlarmRegenerator.regenerate(
                effectiveSchedule = null,
                dictionary = dictionary,
                preferences = preferencesStore.get(),
                numericOverrides = overrides,
                fallbackAnchors = anchors,
                alarmSetStore = alarmSetStore,
                alarmScheduler = alarmScheduler,
                clock = clock,
                disabledDates = disabledAlarmDatesStore.get().dates,
            ) ?: AlarmSet(revisionId = "", employeeId = "")
        } else {
            // Regenerate every active slot's alarm set; the first one is returned.
            effectiveSchedules.map { effectiveSchedule ->
                AlarmRegenerator.regenerate(
                    effectiveSchedule = effectiveSchedule,
                    dictionary = dictionary,
                    preferences = preferencesStore.get(),
                    numericOverrides = overrides,
                    fallbackAnchors = anchors,
                    alarmSetStore = alarmSetStore,
                    alarmScheduler = alarmScheduler,
                    clock = clock,
                    disabledDates = disabledAlarmDatesStore.get().dates,
                )!!
            }.first()
        }

        // Toolbox reminders are only rebuilt when all reminder collaborators are present.
        val reminderPreferencesStore = toolboxPreferencesStore
        val reminderSetStore = toolboxReminderSetStore
        val reminderAlarmScheduler = toolboxAlarmScheduler
        // Reminders are rebuilt only when the preferences store, the set store and the scheduler
        // are all present. If any one is null, both reminders and escalations are skipped.
        if (reminderPreferencesStore != null && reminderSetStore != null && reminderAlarmScheduler != null) {
            ToolboxReminderRegenerator.regenerate(
                activeSchedules = effectiveSchedules,
                dictionary = dictionary,
                numericOverrides = overrides,
                fallbackAnchors = anchors,
                toolboxPreferences = reminderPreferencesStore.get(),
                reminderSetStore = reminderSetStore,
                scheduler = reminderAlarmScheduler,
                clock = clock,
                disabledDates = disabledAlarmDatesStore.get().dates,
                confirmedCheckStore = toolboxConfirmedCheckStore,
            )

            // Escalation reminders are kept in their own set store.
            val escalationSetStore = toolboxEscalationSetStore
            // Escalations also need their own set store. They reuse the reminder preferences and
            // scheduler, so they never run unless reminders ran.
            if (escalationSetStore != null) {
                ToolboxEscalationRegenerator.regenerate(
                    activeSchedules = effectiveSchedules,
                    dictionary = dictionary,
                    numericOverrides = overrides,
                    fallbackAnchors = anchors,
                    toolboxPreferences = reminderPreferencesStore.get(),
                    escalationSetStore = escalationSetStore,
                    scheduler = reminderAlarmScheduler,
                    clock = clock,
                    disabledDates = disabledAlarmDatesStore.get().dates,
                    confirmedCheckStore = toolboxConfirmedCheckStore,
                )
            }
        }

        // Shift-pointer wake alarm for the first active schedule.
        val wakeConfirmationStore = toolboxConfirmedCheckStore
        val wakeScheduler = shiftPointerWakeScheduler
        // The wake alarm follows only the first active schedule. When no slot is active, a null
        // schedule is passed through.
        if (wakeConfirmationStore != null && wakeScheduler != null) {
            ShiftPointerWakeRegenerator.regenerate(
                effectiveSchedule = effectiveSchedules.firstOrNull(),
                dictionary = dictionary,
                numericOverrides = overrides,
                fallbackAnchors = anchors,
                confirmedChecks = wakeConfirmationStore.get(),
                scheduler = wakeScheduler,
                clock = clock,
            )
        }

        // The widget refresh is fire-and-forget on the default dispatcher, so `regenerate` returns
        // before widgets finish updating. `SupervisorJob` keeps one failed refresh from cancelling
        // the scope for later launches.
        widgetRefreshScope.launch {
            widgetRefresher()
        }
        return regenerated
    }

    /**
     * Refresh only the widgets, without regenerating or rescheduling any alarms.
     */
    fun refreshWidgetsOnly() {
        widgetRefreshScope.launch {
            widgetRefresher()
        }
    }

    /**
     * Regenerates when an enabled alarm that is still in the future (fire time
     * after now, date today or later) is not armed with the OS.
     */
    fun reconcileIfNeeded(
        dictionary: RulesDictionary,
        clock: Clock = Clock.systemDefaultZone(),
    ): Boolean {
        val all = alarmSetStore.getAll()
        // An empty store returns false without regenerating, even if the dictionary would now
        // produce alarms.
        if (all.isEmpty()) return false
        // Today and now come from the same clock, so the date check and the epoch check agree on
        // zone and instant.
        val today = LocalDate.now(clock)
        val nowMillis = Instant.now(clock).toEpochMilli()
        // An alarm counts as missing only if it is enabled, fires after now, has a date of today
        // or later, and is not armed. A date that cannot be parsed makes the alarm count as not
        // future, so it never triggers regeneration. For example, an alarm dated today whose fire
        // time has already passed is ignored. `any` stops at the first missing alarm, so `isArmed`
        // is queried only until one is found.
        val hasMissingEnabledFutureAlarm = all
            .flatMap { set -> set.alarms.values }
            .any { alarm ->
                alarm.enabled &&
                    alarm.fireAtEpochMillis > nowMillis &&
                    runCatching { LocalDate.parse(alarm.date) }.getOrNull()
                        ?.let { date -> !date.isBefore(today) } == true &&
                    !alarmScheduler.isArmed(alarm.requestCode)
            }
        if (!hasMissingEnabledFutureAlarm) return false
        regenerate(dictionary, clock)
        return true
    }

    fun isArmed(requestCode: Int): Boolean = alarmScheduler.isArmed(requestCode)

    /**
     * Cancels every OS alarm of one revision/employee AlarmSet and clears the
     * stored set.
     */
    fun retireAlarmSet(revisionId: String, employeeId: String) {
        // Each alarm is cancelled before the set is cleared, because clearing removes the request
        // codes needed to cancel. A missing set skips straight to clearing.
        alarmSetStore.get(revisionId, employeeId)?.alarms?.values?.forEach { alarm ->
            alarmScheduler.cancel(alarm.requestCode)
        }
        alarmSetStore.clear(revisionId, employeeId)
    }

    // Without a toolbox scheduler, no request code is reported as armed.
    fun isToolboxArmed(requestCode: Int): Boolean =
        toolboxAlarmScheduler?.isArmed(requestCode) ?: false

    fun cancelToolboxReminders(date: String) {
        // Without a toolbox scheduler, nothing is cancelled.
        val scheduler = toolboxAlarmScheduler ?: return
        cancelArmedToolboxReminders(scheduler, date)
    }

}
