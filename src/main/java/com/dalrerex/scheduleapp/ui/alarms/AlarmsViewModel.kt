package com.dalrerex.scheduleapp.ui.alarms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.dalrerex.scheduleapp.data.alarms.AlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.AlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.DisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmArmedStatus
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.alarms.AlarmsStateReport
import com.dalrerex.scheduleapp.domain.alarms.DisabledAlarmDates
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.alarmArmedStatus
import com.dalrerex.scheduleapp.domain.alarms.computeDrumTime
import com.dalrerex.scheduleapp.domain.alarms.computeOffsetMinutes
import com.dalrerex.scheduleapp.domain.alarms.findUndefinedCodeGap
import com.dalrerex.scheduleapp.domain.alarms.formatNextOccurrenceConfirmation
import com.dalrerex.scheduleapp.domain.alarms.offsetHoursPart
import com.dalrerex.scheduleapp.domain.alarms.offsetMinutesPart
import com.dalrerex.scheduleapp.domain.gate.AlarmsGateMigration
import com.dalrerex.scheduleapp.domain.gate.FeatureGateSignal
import com.dalrerex.scheduleapp.domain.revision.CombinedDateKeyedMap
import com.dalrerex.scheduleapp.domain.rules.ShiftType

import java.time.Clock
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Zero-padded 24-hour clock, so 7:05 pm formats as "19:05".
 */
internal val ANCHOR_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Every dependency is handed to the ViewModel unchanged. Tests can pass in-memory stores here
 * instead of the file-backed ones.
 */
internal fun alarmsViewModelFactory(
    preferencesStore: AlarmPreferencesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    alarmSetStore: AlarmSetStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    disabledAlarmDatesStore: DisabledAlarmDatesStore,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
    // Called to stop the currently ringing alarm; a no-op by default.
    onStopActiveRing: () -> Unit = {},
): ViewModelProvider.Factory = viewModelFactory {
    // This runs only when the provider holds no AlarmsViewModel for the owner yet. A retained
    // instance keeps the stores and callback it was first created with, even if the factory is
    // rebuilt with new ones.
    initializer {
        AlarmsViewModel(
            preferencesStore = preferencesStore,
            shiftTypeAnchorStore = shiftTypeAnchorStore,
            effectiveScheduleStore = effectiveScheduleStore,
            rulesDictionaryStore = rulesDictionaryStore,
            alarmSetStore = alarmSetStore,
            scheduleDataChangeTrigger = scheduleDataChangeTrigger,
            disabledAlarmDatesStore = disabledAlarmDatesStore,
            dualMonthPreferencesStore = dualMonthPreferencesStore,
            onStopActiveRing = onStopActiveRing,
        )
    }
}

/**
 * ViewModel for the Alarms screen. Reads the persisted alarm preferences, shift-type anchors, effective schedule,
 * rules dictionary and alarm sets; every regeneration goes through the injected [ScheduleDataChangeTrigger].
 */
class AlarmsViewModel(
    private val preferencesStore: AlarmPreferencesStore,
    private val shiftTypeAnchorStore: ShiftTypeAnchorStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val rulesDictionaryStore: RulesDictionaryStore,
    private val alarmSetStore: AlarmSetStore,
    private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    private val disabledAlarmDatesStore: DisabledAlarmDatesStore,
    private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    private val clock: Clock = Clock.systemDefaultZone(),
    /**
     * Invoked when the gate switch turns the feature off, so an alarm that is currently ringing stops.
     * Defaults to a no-op.
     */
    private val onStopActiveRing: () -> Unit = {},
) : ViewModel() {

    // Picker drafts: edited by the card handlers, persisted only on Set.
    private var draftDayAnchor: LocalTime
    private var draftDayOffsetMinutes: Int
    private var draftNightAnchor: LocalTime
    private var draftNightOffsetMinutes: Int
    private var draftTrAnchor: LocalTime
    private var draftTrOffsetMinutes: Int
    private var draftDayAlarmEnabled: Boolean
    private var draftDayNotificationEnabled: Boolean
    private var draftNightAlarmEnabled: Boolean
    private var draftNightNotificationEnabled: Boolean
    private var draftTrAlarmEnabled: Boolean
    private var draftTrNotificationEnabled: Boolean

    private val _uiState: MutableStateFlow<AlarmsUiState>
    val uiState: StateFlow<AlarmsUiState>

    init {
        // Runs before the drafts are seeded, so an already configured install is detected first - see [ensureGateMigrated].
        ensureGateMigrated()
        // Seed the drafts from the persisted values so they show immediately, without requiring a Set first.
        val persisted = preferencesStore.get()
        // LocalTime.parse throws if a stored anchor is not a valid ISO time. Anchors written by
        // onSet use ANCHOR_FORMAT, which parses back.
        val persistedAnchors = shiftTypeAnchorStore.get()
        draftDayAnchor = LocalTime.parse(persistedAnchors.day)
        draftDayOffsetMinutes = persisted.dayOffsetMinutes
        draftNightAnchor = LocalTime.parse(persistedAnchors.night)
        draftNightOffsetMinutes = persisted.nightOffsetMinutes
        draftTrAnchor = LocalTime.parse(persistedAnchors.training)
        draftTrOffsetMinutes = persisted.trOffsetMinutes
        draftDayAlarmEnabled = persisted.dayAlarmEnabled
        draftDayNotificationEnabled = persisted.dayNotificationEnabled
        draftNightAlarmEnabled = persisted.nightAlarmEnabled
        draftNightNotificationEnabled = persisted.nightNotificationEnabled
        draftTrAlarmEnabled = persisted.trAlarmEnabled
        draftTrNotificationEnabled = persisted.trNotificationEnabled
        _uiState = MutableStateFlow(buildInitialState())
        uiState = _uiState.asStateFlow()
    }

    // Cards start expanded when their type is not configured yet or when no upcoming alarm is enabled.
    private fun buildInitialState(): AlarmsUiState {
        // buildState runs after init has seeded the drafts, since it reads them for the drum times
        // and toggles.
        val state = buildState()
        val persisted = preferencesStore.get()
        // With no upcoming alarms, anyEnabled is false and every card starts expanded.
        val anyEnabled = state.upcomingAlarms.any { it.enabled }
        return state.copy(
            dayCardExpanded = !persisted.dayConfigured || !anyEnabled,
            nightCardExpanded = !persisted.nightConfigured || !anyEnabled,
            trCardExpanded = !persisted.trConfigured || !anyEnabled,
            upcomingCardExpanded = !anyEnabled,
        )
    }

    // Rebuilds the state from the persisted stores, re-seeding the drafts and keeping the card expansion.
    fun refresh() {
        val persisted = preferencesStore.get()
        val persistedAnchors = shiftTypeAnchorStore.get()
        draftDayAnchor = LocalTime.parse(persistedAnchors.day)
        draftDayOffsetMinutes = persisted.dayOffsetMinutes
        draftNightAnchor = LocalTime.parse(persistedAnchors.night)
        draftNightOffsetMinutes = persisted.nightOffsetMinutes
        draftTrAnchor = LocalTime.parse(persistedAnchors.training)
        draftTrOffsetMinutes = persisted.trOffsetMinutes
        draftDayAlarmEnabled = persisted.dayAlarmEnabled
        draftDayNotificationEnabled = persisted.dayNotificationEnabled
        draftNightAlarmEnabled = persisted.nightAlarmEnabled
        draftNightNotificationEnabled = persisted.nightNotificationEnabled
        draftTrAlarmEnabled = persisted.trAlarmEnabled
        draftTrNotificationEnabled = persisted.trNotificationEnabled
        // buildState does not set the expansion flags, so they are copied from the current state
        // to survive the rebuild.
        val current = _uiState.value
        _uiState.value = buildState().copy(
            dayCardExpanded = current.dayCardExpanded,
            nightCardExpanded = current.nightCardExpanded,
            trCardExpanded = current.trCardExpanded,
            upcomingCardExpanded = current.upcomingCardExpanded,
        )
    }

    // Merges the alarms of every stored alarm set, keyed by date.
    private fun combinedUpcomingAlarms(): Map<String, ScheduledAlarm> =
        CombinedDateKeyedMap.merge(alarmSetStore.getAll().map { it.alarms })

    private fun buildState(): AlarmsUiState {
        val persisted = preferencesStore.get()
        val persistedAnchors = shiftTypeAnchorStore.get()
        // Only the first effective schedule is used. With an empty store it is null and is passed
        // to findUndefinedCodeGap as null.
        val effectiveSchedule = effectiveScheduleStore.getAll().firstOrNull()
        val rulesDict = rulesDictionaryStore.get()
        val upcomingMap = combinedUpcomingAlarms()
        // The keys come from a date-keyed merge, so each date appears once and the associate below
        // loses no entry.
        val upcomingList = upcomingMap.values.sortedBy { it.date }
        // One clock reading is used for every alarm, so all armed statuses in a build refer to the
        // same instant.
        val nowEpochMillis = clock.instant().toEpochMilli()
        val armedStatusByDate =
            upcomingList.associate { alarm -> alarm.date to alarmArmedStatus(alarm, persisted, nowEpochMillis) }
        // The unlock dialog is due only while the gate is locked and the prompt has never been
        // shown. Declining sets gatePromptShown, so the dialog does not come back.
        return AlarmsUiState(
            dayAnchorText = persistedAnchors.day,
            nightAnchorText = persistedAnchors.night,
            trAnchorText = persistedAnchors.training,
            dayOffsetHoursText = offsetHoursPart(persisted.dayOffsetMinutes).toString(),
            dayOffsetMinutesText = offsetMinutesPart(persisted.dayOffsetMinutes).toString(),
            nightOffsetHoursText = offsetHoursPart(persisted.nightOffsetMinutes).toString(),
            nightOffsetMinutesText = offsetMinutesPart(persisted.nightOffsetMinutes).toString(),
            trOffsetHoursText = offsetHoursPart(persisted.trOffsetMinutes).toString(),
            trOffsetMinutesText = offsetMinutesPart(persisted.trOffsetMinutes).toString(),
            dayDrumTime = computeDrumTime(draftDayAnchor, draftDayOffsetMinutes),
            nightDrumTime = computeDrumTime(draftNightAnchor, draftNightOffsetMinutes),
            trDrumTime = computeDrumTime(draftTrAnchor, draftTrOffsetMinutes),
            dayAlarmChecked = draftDayAlarmEnabled,
            dayNotificationChecked = draftDayNotificationEnabled,
            nightAlarmChecked = draftNightAlarmEnabled,
            nightNotificationChecked = draftNightNotificationEnabled,
            trAlarmChecked = draftTrAlarmEnabled,
            trNotificationChecked = draftTrNotificationEnabled,
            undefinedGap = findUndefinedCodeGap(
                effectiveSchedule,
                rulesDict,
            ),
            upcomingAlarms = upcomingList,
            alarmStatusByDate = armedStatusByDate,
            alarmSoundUri = persisted.alarmSoundUri,
            alarmSoundDisplayName = persisted.alarmSoundDisplayName,
            gateUnlocked = persisted.gateUnlocked,
            gateDialogVisible = !persisted.gateUnlocked && !persisted.gatePromptShown,
            coverageNotice = dualMonthPreferencesStore.get().pendingFallbackNotice,
        )
    }

    /**
     * Dismisses the one-shot fallback notice.
     */
    fun onCoverageNoticeAcknowledged() {
        val existing = dualMonthPreferencesStore.get()
        dualMonthPreferencesStore.set(existing.copy(pendingFallbackNotice = null))
        refresh()
    }

    /**
     * One-time gate migration: when [AlarmsGateMigration] detects an already configured install, the gate is
     * unlocked and the prompt marked as shown; otherwise both stay off so the unlock dialog is due. Latches
     * gateMigrationChecked so it runs only once.
     */
    private fun ensureGateMigrated() {
        val current = preferencesStore.get()
        // gateMigrationChecked is written true in the same set call as the gate flags. Every later
        // call returns here and never re-runs detection, even if the stored alarms change.
        if (current.gateMigrationChecked) return
        val migrationCompleted = AlarmsGateMigration.detectAlreadyConfigured(
            persisted = current,
            existingAlarmRow = alarmSetStore.getAll().firstOrNull(),
        )
        preferencesStore.set(
            current.copy(
                gateUnlocked = migrationCompleted,
                gatePromptShown = migrationCompleted,
                gateMigrationChecked = true,
            ),
        )
    }

    /**
     * Gate acceptance: persists `gateUnlocked = true` and `gatePromptShown = true`, regenerates the alarms, then bumps
     * the shared gate signal. A no-op once already unlocked.
     */
    fun onGateEnableConfirmed() {
        val current = preferencesStore.get()
        if (current.gateUnlocked) return
        // The unlock is persisted before regenerate runs, and the signal is bumped only after
        // regeneration, so the bump follows both.
        preferencesStore.set(current.copy(gateUnlocked = true, gatePromptShown = true))
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        FeatureGateSignal.bump()
        refresh()
    }

    /**
     * Gate decline: records that the prompt has been shown without unlocking. A no-op once already shown.
     */
    fun onGateDeclined() {
        val current = preferencesStore.get()
        if (current.gatePromptShown) return
        preferencesStore.set(current.copy(gatePromptShown = true))
        refresh()
    }

    /**
     * Gate switch toggle. Turning it on unlocks only after the prompt has been shown once. Turning it off locks the
     * feature, regenerates the alarms, stops an active ring and bumps the shared gate signal.
     */
    fun onGateSwitchToggled(checked: Boolean) {
        val current = preferencesStore.get()
        if (checked) {
            // Before the prompt has been shown, turning the switch on does nothing and no refresh
            // runs, so gateUnlocked stays false in the state.
            if (!current.gatePromptShown) return
            onGateEnableConfirmed()
            return
        }
        // The off path runs even when the gate is already locked. It always regenerates, stops the
        // ring and bumps the signal.
        preferencesStore.set(current.copy(gateUnlocked = false))
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        onStopActiveRing()
        FeatureGateSignal.bump()
        refresh()
    }

    fun onDayAnchorChanged(text: String) = onAnchorChanged(text, ShiftCard.DAY)

    fun onNightAnchorChanged(text: String) = onAnchorChanged(text, ShiftCard.NIGHT)

    fun onTrAnchorChanged(text: String) = onAnchorChanged(text, ShiftCard.TRAINING)

    // Stores the typed anchor text; a valid HH:mm time also updates the draft anchor and the drum time.
    private fun onAnchorChanged(text: String, card: ShiftCard) {
        // The text is kept even when invalid so the field shows what was typed. The card's
        // confirmation message is cleared on every edit.
        _uiState.update {
            when (card) {
                ShiftCard.DAY -> it.copy(dayAnchorText = text, dayConfirmation = null)
                ShiftCard.NIGHT -> it.copy(nightAnchorText = text, nightConfirmation = null)
                ShiftCard.TRAINING -> it.copy(trAnchorText = text, trConfirmation = null)
            }
        }
        // LocalTime.parse uses ISO local time. "08:00" and "08:00:30" parse, but "8:00" and
        // "24:00" do not. An invalid entry keeps the previous draft anchor, so the drum time keeps
        // showing the last valid value. Seconds are dropped when Set formats the anchor with
        // ANCHOR_FORMAT.
        val parsed = runCatching { LocalTime.parse(text) }.getOrNull()
        if (parsed == null) {
            val message = when (card) {
                ShiftCard.DAY, ShiftCard.TRAINING -> "Use 24-hour HH:mm, e.g. 08:00"
                ShiftCard.NIGHT -> "Use 24-hour HH:mm, e.g. 20:00"
            }
            _uiState.update {
                when (card) {
                    ShiftCard.DAY -> it.copy(dayAnchorError = message)
                    ShiftCard.NIGHT -> it.copy(nightAnchorError = message)
                    ShiftCard.TRAINING -> it.copy(trAnchorError = message)
                }
            }
        } else {
            _uiState.update {
                when (card) {
                    ShiftCard.DAY -> it.copy(dayAnchorError = null)
                    ShiftCard.NIGHT -> it.copy(nightAnchorError = null)
                    ShiftCard.TRAINING -> it.copy(trAnchorError = null)
                }
            }
            when (card) {
                ShiftCard.DAY -> {
                    draftDayAnchor = parsed
                    _uiState.update { it.copy(dayDrumTime = computeDrumTime(draftDayAnchor, draftDayOffsetMinutes)) }
                }
                ShiftCard.NIGHT -> {
                    draftNightAnchor = parsed
                    _uiState.update {
                        it.copy(nightDrumTime = computeDrumTime(draftNightAnchor, draftNightOffsetMinutes))
                    }
                }
                ShiftCard.TRAINING -> {
                    draftTrAnchor = parsed
                    _uiState.update { it.copy(trDrumTime = computeDrumTime(draftTrAnchor, draftTrOffsetMinutes)) }
                }
            }
        }
    }

    fun onDayOffsetHoursChanged(text: String) {
        _uiState.update { it.copy(dayOffsetHoursText = text, dayConfirmation = null) }
        applyOffsetFields(ShiftCard.DAY, text, _uiState.value.dayOffsetMinutesText)
    }

    fun onDayOffsetMinutesChanged(text: String) {
        _uiState.update { it.copy(dayOffsetMinutesText = text, dayConfirmation = null) }
        applyOffsetFields(ShiftCard.DAY, _uiState.value.dayOffsetHoursText, text)
    }

    fun onNightOffsetHoursChanged(text: String) {
        _uiState.update { it.copy(nightOffsetHoursText = text, nightConfirmation = null) }
        applyOffsetFields(ShiftCard.NIGHT, text, _uiState.value.nightOffsetMinutesText)
    }

    fun onNightOffsetMinutesChanged(text: String) {
        _uiState.update { it.copy(nightOffsetMinutesText = text, nightConfirmation = null) }
        applyOffsetFields(ShiftCard.NIGHT, _uiState.value.nightOffsetHoursText, text)
    }

    fun onTrOffsetHoursChanged(text: String) {
        _uiState.update { it.copy(trOffsetHoursText = text, trConfirmation = null) }
        applyOffsetFields(ShiftCard.TRAINING, text, _uiState.value.trOffsetMinutesText)
    }

    fun onTrOffsetMinutesChanged(text: String) {
        _uiState.update { it.copy(trOffsetMinutesText = text, trConfirmation = null) }
        applyOffsetFields(ShiftCard.TRAINING, _uiState.value.trOffsetHoursText, text)
    }

    // Validates the offset fields; a valid pair updates the draft offset and the drum time.
    private fun applyOffsetFields(card: ShiftCard, hoursText: String, minutesText: String) {
        val hours = hoursText.toIntOrNull()
        val minutes = minutesText.toIntOrNull()
        // Checks run in this order: empty or non-numeric text (toIntOrNull gives null), then
        // negatives, then minutes above 59. Hours have no upper bound here. For example, hours
        // "-1" gives "Must be zero or more" and minutes "75" gives "Minutes must be 0-59".
        val error = if (hours == null || minutes == null) {
            "Enter whole numbers"
        } else if (hours < 0 || minutes < 0) {
            "Must be zero or more"
        } else if (minutes > 59) {
            "Minutes must be 0-59"
        } else {
            null
        }
        setOffsetError(card, error)
        // The null checks repeat what error == null already implies, so that hours and minutes can
        // be used as Int below.
        if (error == null && hours != null && minutes != null) {
            // Example: hours "1" and minutes "30" give a draft offset of 90 minutes.
            val total = hours * 60 + minutes
            when (card) {
                ShiftCard.DAY -> {
                    draftDayOffsetMinutes = total
                    _uiState.update { it.copy(dayDrumTime = computeDrumTime(draftDayAnchor, draftDayOffsetMinutes)) }
                }
                ShiftCard.NIGHT -> {
                    draftNightOffsetMinutes = total
                    _uiState.update {
                        it.copy(nightDrumTime = computeDrumTime(draftNightAnchor, draftNightOffsetMinutes))
                    }
                }
                ShiftCard.TRAINING -> {
                    draftTrOffsetMinutes = total
                    _uiState.update { it.copy(trDrumTime = computeDrumTime(draftTrAnchor, draftTrOffsetMinutes)) }
                }
            }
        }
    }

    private fun setOffsetError(card: ShiftCard, message: String?) {
        _uiState.update {
            when (card) {
                ShiftCard.DAY -> it.copy(dayOffsetError = message)
                ShiftCard.NIGHT -> it.copy(nightOffsetError = message)
                ShiftCard.TRAINING -> it.copy(trOffsetError = message)
            }
        }
    }

    // Drum gesture handlers: recompute the offset from the current anchor, store it in the draft, and update the
    // offset texts and drum time, clearing the card's offset error and confirmation message.
    fun onDayDrumChanged(newTime: LocalTime) = onDrumChanged(newTime, ShiftCard.DAY)

    fun onNightDrumChanged(newTime: LocalTime) = onDrumChanged(newTime, ShiftCard.NIGHT)

    fun onTrDrumChanged(newTime: LocalTime) = onDrumChanged(newTime, ShiftCard.TRAINING)

    // The offset is derived from the draft anchor, which is the last valid one if the anchor field
    // currently shows an error; that error is not cleared here. The offset texts are rewritten
    // from a computed value, which is why the offset error can be cleared.
    private fun onDrumChanged(newTime: LocalTime, card: ShiftCard) {
        when (card) {
            ShiftCard.DAY -> {
                draftDayOffsetMinutes = computeOffsetMinutes(draftDayAnchor, newTime)
                _uiState.update {
                    it.copy(
                        dayOffsetHoursText = offsetHoursPart(draftDayOffsetMinutes).toString(),
                        dayOffsetMinutesText = offsetMinutesPart(draftDayOffsetMinutes).toString(),
                        dayOffsetError = null,
                        dayDrumTime = newTime,
                        dayConfirmation = null,
                    )
                }
            }
            ShiftCard.NIGHT -> {
                draftNightOffsetMinutes = computeOffsetMinutes(draftNightAnchor, newTime)
                _uiState.update {
                    it.copy(
                        nightOffsetHoursText = offsetHoursPart(draftNightOffsetMinutes).toString(),
                        nightOffsetMinutesText = offsetMinutesPart(draftNightOffsetMinutes).toString(),
                        nightOffsetError = null,
                        nightDrumTime = newTime,
                        nightConfirmation = null,
                    )
                }
            }
            ShiftCard.TRAINING -> {
                draftTrOffsetMinutes = computeOffsetMinutes(draftTrAnchor, newTime)
                _uiState.update {
                    it.copy(
                        trOffsetHoursText = offsetHoursPart(draftTrOffsetMinutes).toString(),
                        trOffsetMinutesText = offsetMinutesPart(draftTrOffsetMinutes).toString(),
                        trOffsetError = null,
                        trDrumTime = newTime,
                        trConfirmation = null,
                    )
                }
            }
        }
    }

    // Set handlers: persist the card's preferences and anchor, then regenerate through ScheduleDataChangeTrigger.
    fun onDaySet() = onSet(ShiftCard.DAY)

    fun onNightSet() = onSet(ShiftCard.NIGHT)

    fun onTrSet() = onSet(ShiftCard.TRAINING)

    private fun onSet(card: ShiftCard) {
        val current = _uiState.value
        // Set-readiness gate: block unless both the anchor and the offset error fields of the card are null.
        val canSet = when (card) {
            ShiftCard.DAY -> current.dayAnchorError == null && current.dayOffsetError == null
            ShiftCard.NIGHT -> current.nightAnchorError == null && current.nightOffsetError == null
            ShiftCard.TRAINING -> current.trAnchorError == null && current.trOffsetError == null
        }
        // Only the error fields are checked. The drafts keep the last valid anchor and offset, so
        // when no error is shown they match the visible fields.
        if (!canSet) return
        val existing = preferencesStore.get()
        val existingAnchors = shiftTypeAnchorStore.get()
        // Only the tapped card's preferences change; it is marked configured.
        val updatedPrefs = when (card) {
            ShiftCard.DAY -> existing.copy(
                dayOffsetMinutes = draftDayOffsetMinutes,
                dayConfigured = true,
                dayAlarmEnabled = draftDayAlarmEnabled,
                dayNotificationEnabled = draftDayNotificationEnabled,
            )
            ShiftCard.NIGHT -> existing.copy(
                nightOffsetMinutes = draftNightOffsetMinutes,
                nightConfigured = true,
                nightAlarmEnabled = draftNightAlarmEnabled,
                nightNotificationEnabled = draftNightNotificationEnabled,
            )
            ShiftCard.TRAINING -> existing.copy(
                trOffsetMinutes = draftTrOffsetMinutes,
                trConfigured = true,
                trAlarmEnabled = draftTrAlarmEnabled,
                trNotificationEnabled = draftTrNotificationEnabled,
            )
        }
        // Each card writes its own ShiftTypeAnchors field, formatted with ANCHOR_FORMAT.
        val updatedAnchors = when (card) {
            ShiftCard.DAY -> existingAnchors.copy(day = draftDayAnchor.format(ANCHOR_FORMAT))
            ShiftCard.NIGHT -> existingAnchors.copy(night = draftNightAnchor.format(ANCHOR_FORMAT))
            ShiftCard.TRAINING -> existingAnchors.copy(training = draftTrAnchor.format(ANCHOR_FORMAT))
        }
        // Both stores are written before regenerate, which receives only the rules dictionary and
        // the clock. Any new offset, anchor or toggle it needs has to be read back from the
        // stores.
        preferencesStore.set(updatedPrefs)
        shiftTypeAnchorStore.set(updatedAnchors)
        val regenerated = scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        // Nearest upcoming alarm of the just-set card type, for the confirmation line: smallest fireAtEpochMillis.
        val committedShift = when (card) {
            ShiftCard.DAY -> ShiftType.DAY
            ShiftCard.NIGHT -> ShiftType.NIGHT
            ShiftCard.TRAINING -> ShiftType.TRAINING
        }
        // nearest is null when regenerate returns null or no regenerated alarm has the committed
        // shift type, and that null is passed on as it is. On equal fireAtEpochMillis,
        // minWithOrNull keeps the first alarm it meets.
        val nearest = regenerated?.alarms?.values
            ?.filter { it.shiftType == committedShift }
            ?.minWithOrNull { a, b -> a.fireAtEpochMillis.compareTo(b.fireAtEpochMillis) }
        // The confirmation text is computed before refresh because refresh rebuilds the state
        // through buildState, which sets no confirmation message. The text is applied to the
        // tapped card after the rebuild.
        val cardConfirmationText = formatNextOccurrenceConfirmation(nearest, clock)
        // refresh re-seeds every card's drafts from the stores, so unsaved anchor, offset and
        // toggle edits on the other two cards are replaced by their persisted values. Only the
        // tapped card's edits were written first, so only they survive.
        refresh()
        // After the rebuild, set only the tapped card's confirmation text.
        _uiState.update { state ->
            when (card) {
                ShiftCard.DAY -> state.copy(dayConfirmation = cardConfirmationText)
                ShiftCard.NIGHT -> state.copy(nightConfirmation = cardConfirmationText)
                ShiftCard.TRAINING -> state.copy(trConfirmation = cardConfirmationText)
            }
        }
    }

    // Per-card alarm/notification toggles: update the draft and the state only; they are persisted on Set.
    fun onDayAlarmToggled(checked: Boolean) {
        // Toggles change only the draft. Any later refresh, such as from another card's Set or an
        // upcoming-alarm action, replaces them with the persisted values.
        draftDayAlarmEnabled = checked
        _uiState.update { it.copy(dayAlarmChecked = checked, dayConfirmation = null) }
    }

    fun onDayNotificationToggled(checked: Boolean) {
        draftDayNotificationEnabled = checked
        _uiState.update { it.copy(dayNotificationChecked = checked, dayConfirmation = null) }
    }

    fun onNightAlarmToggled(checked: Boolean) {
        draftNightAlarmEnabled = checked
        _uiState.update { it.copy(nightAlarmChecked = checked, nightConfirmation = null) }
    }

    fun onNightNotificationToggled(checked: Boolean) {
        draftNightNotificationEnabled = checked
        _uiState.update { it.copy(nightNotificationChecked = checked, nightConfirmation = null) }
    }

    fun onTrAlarmToggled(checked: Boolean) {
        draftTrAlarmEnabled = checked
        _uiState.update { it.copy(trAlarmChecked = checked, trConfirmation = null) }
    }

    fun onTrNotificationToggled(checked: Boolean) {
        draftTrNotificationEnabled = checked
        _uiState.update { it.copy(trNotificationChecked = checked, trConfirmation = null) }
    }

    // Card-type expand/collapse
    fun onToggleDayCard() {
        _uiState.update { it.copy(dayCardExpanded = !it.dayCardExpanded) }
    }

    fun onToggleNightCard() {
        _uiState.update { it.copy(nightCardExpanded = !it.nightCardExpanded) }
    }

    fun onToggleTrCard() {
        _uiState.update { it.copy(trCardExpanded = !it.trCardExpanded) }
    }

    fun onToggleUpcomingCard() {
        _uiState.update { it.copy(upcomingCardExpanded = !it.upcomingCardExpanded) }
    }

    // Enable/disable a single upcoming alarm: a disabled alarm is a date in the disabled set, an enabled alarm has its
    // date absent. Then regenerate and rebuild.
    fun onSetAlarmEnabled(date: String, enabled: Boolean) {
        val current = disabledAlarmDatesStore.get().dates
        // Set minus and plus make this idempotent. Enabling a date that is not in the set, or
        // disabling one already in it, leaves the set unchanged.
        val updatedDates = if (enabled) current - date else current + date
        disabledAlarmDatesStore.set(DisabledAlarmDates(updatedDates))
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
    }

    // Disable every upcoming alarm: add the date of each one to the disabled set, then regenerate and rebuild.
    fun onDisableAllAlarms() {
        // The stored set is replaced by the current upcoming dates, not merged with them. A date
        // disabled earlier that is no longer among the upcoming alarms leaves the set.
        val allDates = combinedUpcomingAlarms().keys
        disabledAlarmDatesStore.set(DisabledAlarmDates(allDates.toSet()))
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
    }

    // Set-by-Schedule: clear the disabled set, then regenerate and rebuild.
    fun onSetByScheduleAlarms() {
        disabledAlarmDatesStore.set(DisabledAlarmDates(emptySet()))
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
    }

    // Reset Alarms: force a regeneration, then rebuild.
    fun onResetAlarms() {
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
    }

    // Regenerate, rebuild, then report on the current upcoming alarms.
    fun onConfirmAlarmsState(permissionGranted: Boolean) {
        // Regenerate and refresh run before the report, so it counts the alarms held in the store
        // after regeneration.
        val regenerated = scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
        val report = buildAlarmsStateReport(regenerated, permissionGranted)
        _uiState.update { it.copy(alarmsStateReport = report) }
    }

    fun onDismissAlarmsStateReport() {
        _uiState.update { it.copy(alarmsStateReport = null) }
    }

    /**
     * Report over the current upcoming alarms read from the alarm-set store: the alarms the arm rule takes, split
     * into past and unfired, and the unfired ones counted as armed per [ScheduleDataChangeTrigger.isArmed].
     */
    private fun buildAlarmsStateReport(
        @Suppress("UNUSED_PARAMETER") freshAlarmSet: AlarmSet?,
        permissionGranted: Boolean,
    ): AlarmsStateReport {
        val now = clock.instant().toEpochMilli()
        // Only alarms the arm rule takes count (the gate aside, so the withdrawal report still
        // counts what locking the gate withdrew); an unconfigured type is not a failed arming.
        val armPreferences = preferencesStore.get().copy(gateUnlocked = true)
        val allEnabled = combinedUpcomingAlarms().values
            .filter { alarmArmedStatus(it, armPreferences, now) != AlarmArmedStatus.NOT_ARMED }
        // An alarm whose fire time equals now counts as past. Only the future ones are checked
        // with isArmed.
        val (past, future) = allEnabled.partition { it.fireAtEpochMillis <= now }
        val enabledAndArmed = future.count { scheduleDataChangeTrigger.isArmed(it.requestCode) }
        return AlarmsStateReport(
            permissionGranted = permissionGranted,
            totalEnabled = future.size,
            armedConfirmed = enabledAndArmed,
            expiredCount = past.size,
        )
    }

    // Regenerate, rebuild, then report on the current upcoming alarms as the withdrawal report.
    fun onConfirmAlarmsWithdrawn(permissionGranted: Boolean) {
        val regenerated = scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
        refresh()
        val report = buildAlarmsStateReport(regenerated, permissionGranted)
        _uiState.update { it.copy(alarmsWithdrawalReport = report) }
    }

    fun onDismissAlarmsWithdrawalReport() {
        _uiState.update { it.copy(alarmsWithdrawalReport = null) }
    }

    // Sound picker result: persists only the two sound keys and updates the sound row.
    fun onAlarmSoundSelected(uri: String?, displayName: String?) {
        val existing = preferencesStore.get()
        val updated = existing.copy(alarmSoundUri = uri, alarmSoundDisplayName = displayName)
        preferencesStore.set(updated)
        // The state is patched directly instead of through refresh, so unsaved card drafts are
        // kept. A null uri or name is stored as null.
        _uiState.update { it.copy(alarmSoundUri = uri, alarmSoundDisplayName = displayName) }
    }
}
