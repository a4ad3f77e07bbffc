package com.dalrerex.scheduleapp.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.KtorToolboxServerClient
import com.dalrerex.scheduleapp.data.toolbox.NoOpToolboxStatusBarNotifier
import com.dalrerex.scheduleapp.data.toolbox.ToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxCredentialsStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerClient
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerProbeResult
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStage
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStateStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxStatusBarNotifier
import com.dalrerex.scheduleapp.data.toolbox.normalizeToolboxServerOrigin
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.gate.FeatureGateSignal
import com.dalrerex.scheduleapp.domain.gate.ToolboxGateMigration
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleSlotResolver
import com.dalrerex.scheduleapp.domain.revision.CombinedEffectiveDayMap
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.applyTimeOverride
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCleanup
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCompletionSummary
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentialsValidator
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerEffectiveConfirmation
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerMappingContext
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxStateReport
import com.dalrerex.scheduleapp.domain.toolbox.TrackedShiftResolver
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDateTime
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Toolbox reminders screen state and actions.
 */
class ToolboxViewModel(
    private val preferencesStore: ToolboxPreferencesStore,
    internal val effectiveScheduleStore: EffectiveScheduleStore,
    internal val activeScheduleStore: ActiveScheduleStore,
    internal val rulesDictionaryStore: RulesDictionaryStore,
    private val reminderSetStore: ToolboxReminderSetStore,
    private val escalationSetStore: ToolboxReminderSetStore,
    internal val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    private val confirmedCheckStore: ToolboxConfirmedCheckStore,
    internal val numericTimeOverridesStore: NumericTimeOverridesStore,
    internal val shiftTypeAnchorStore: ShiftTypeAnchorStore,
    private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    internal val statusBarNotifier: ToolboxStatusBarNotifier = NoOpToolboxStatusBarNotifier,
    internal val clock: Clock = Clock.systemDefaultZone(),
    internal val onToolboxDataChanged: () -> Unit = {},
    internal val onStopActiveRing: () -> Unit = {},
    private val credentialsStore: ToolboxCredentialsStore = EmptyToolboxCredentialsStore,
    internal val serverStateStore: ToolboxServerStateStore = EmptyToolboxServerStateStore,
    internal val serverClient: ToolboxServerClient = KtorToolboxServerClient(),
) : ViewModel() {
    // Handshake probe coroutine. launchProbe cancels any earlier probe before it starts a new one,
    // so one probe is tracked at a time. Opening or dismissing the dialog cancels it, and so does
    // starting the pipeline.
    private var probeJob: Job? = null
    // Pipeline coroutine started by onRunServerOperation. A new run cancels the previous one, and
    // onDismissServerDialog cancels it and sets it to null.
    private var serverJob: Job? = null
    // The three draft fields hold lead time and switch edits that are not yet saved, and onSet
    // persists them. Init and every refresh reload them from preferences, so unsaved edits are
    // lost whenever refresh runs.
    private var draftLeadTimeMinutes = 0
    private var draftAlarmEnabled = false
    private var draftNotificationEnabled = false
    // This is internal rather than private so that other code in the module can read and update
    // the state. The screen only sees the read-only uiState view.
    internal val _uiState: MutableStateFlow<ToolboxUiState>
    val uiState: StateFlow<ToolboxUiState>

    // The order matters. Stale server state is cleared and the gate migration is recorded before
    // buildInitialState reads serverStateStore and preferences, so the first state already
    // reflects both. The drafts are loaded before buildState because buildState copies them into
    // alarmChecked and notificationChecked.
    init {
        invalidateServerStateForSavedPrincipal()
        ensureGateMigrated()
        with(preferencesStore.get()) {
            draftLeadTimeMinutes = leadTimeMinutes
            draftAlarmEnabled = alarmEnabled
            draftNotificationEnabled = notificationEnabled
        }
        _uiState = MutableStateFlow(buildInitialState())
        uiState = _uiState.asStateFlow()
    }

    /** Server audit history and local mappings are principal-scoped, not merely screen-scoped. */
    private fun invalidateServerStateForSavedPrincipal() {
        // Nothing happens when the store holds no history and no effective confirmations.
        val serverState = serverStateStore.get()
        val hasServerAudit = serverState.history.isNotEmpty() || serverState.effectiveConfirmations.isNotEmpty()
        if (hasServerAudit) {
            // The audit is dropped if it has no recorded mechanicId or if it differs from the
            // saved credentials. This includes the case with no saved credentials, where read()
            // gives null. For example, an audit for L12 is cleared when the saved ID is L34 or
            // when nothing is saved.
            val invalidatedPrincipal = serverState.mechanicId == null ||
                credentialsStore.read()?.mechanicId != serverState.mechanicId
            if (invalidatedPrincipal) serverStateStore.clear()
        }
    }

    // Runs once: after gateMigrationChecked is stored as true, later calls return at once. If the
    // migration detects an existing configuration, the gate starts unlocked with the prompt marked
    // as shown, so no dialog appears. If not, both stay false and buildState sets
    // gateDialogVisible.
    private fun ensureGateMigrated() {
        val prefs = preferencesStore.get()
        if (prefs.gateMigrationChecked) return
        val existing = ToolboxGateMigration.detectAlreadyConfigured(
            prefs = prefs,
            checks = confirmedCheckStore.get(),
        )
        preferencesStore.set(
            prefs.copy(
                gateMigrationChecked = true,
                gateUnlocked = existing,
                gatePromptShown = existing,
            ),
        )
    }

    /** User toggled Toolbox on — regenerate scheduling and enable the vertical. */
    fun onGateEnableConfirmed() {
        // Returns early when the gate is already unlocked, so repeated confirmations do not
        // regenerate reminders or bump the signal twice. Otherwise it persists the unlock and the
        // prompt flag, regenerates reminders, bumps FeatureGateSignal and rebuilds the state.
        val prefs = preferencesStore.get()
        if (prefs.gateUnlocked) return
        preferencesStore.set(
            prefs.copy(
                gateUnlocked = true,
                gatePromptShown = true,
            ),
        )
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        FeatureGateSignal.bump()
        refresh()
    }

    /** User responded "Not right now" — record dismissal and keep Toolbox off. */
    fun onGateDeclined() {
        // Returns early once the prompt has been shown, including after an earlier unlock. Only
        // gatePromptShown changes and gateUnlocked stays false, so gateDialogVisible becomes
        // false. A later switch-on through onGateSwitchToggled can then enable the gate.
        val prefs = preferencesStore.get()
        if (prefs.gatePromptShown) return
        preferencesStore.set(
            prefs.copy(
                gatePromptShown = true,
            ),
        )
        refresh()
    }

    /** Options screen switch — turning off disables the vertical. */
    fun onGateSwitchToggled(checked: Boolean) {
        // Switching on is handed to onGateEnableConfirmed and returns either way. Switching off
        // always writes gateUnlocked=false, even if the gate is already locked, and then
        // regenerates reminders.
        val prefs = preferencesStore.get()
        if (checked) {
            // Enabling without a prior prompt is not allowed.
            if (prefs.gatePromptShown) onGateEnableConfirmed()
            return
        }
        preferencesStore.set(
            prefs.copy(
                gateUnlocked = false,
            ),
        )
        scheduleDataChangeTrigger.regenerate(
            rulesDictionaryStore.get(),
            clock,
        )
        // The tracked shift is resolved after the regeneration. Its status bar notification is
        // cleared only when the shift is not yet confirmed, and then any active ring is stopped.
        val tracked = TrackedShiftResolver.resolve(
            resolveActiveSchedules(),
            rulesDictionaryStore.get(),
            numericTimeOverridesStore.get(),
            shiftTypeAnchorStore.get(),
            confirmedCheckStore.get(),
            clock,
        ).tracked
        tracked
            ?.takeIf { !it.confirmed }
            ?.let { statusBarNotifier.clear(it.date) }
        onStopActiveRing()
        FeatureGateSignal.bump()
        refresh()
    }

    /** Re-sync Toolbox reminders via [ScheduleDataChangeTrigger]. */
    fun onResetToolboxReminders() {
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        refresh()
    }

    // Sets the starting layout. The settings card opens when settings were never saved or when no
    // upcoming reminder is enabled. For example, configured settings with one enabled future
    // reminder give a collapsed card. The confirmation card opens only when today has no recorded
    // completion, and the other cards start collapsed.
    private fun buildInitialState(): ToolboxUiState {
        val base = buildState()
        val prefs = preferencesStore.get()
        return base.copy(
            cardExpanded = !prefs.configured || !base.upcomingReminders.any { it.enabled },
            upcomingCardExpanded = false,
            logCardExpanded = false,
            confirmationCardExpanded = base.todayCompletion == null,
            cleanupCardExpanded = false,
        )
    }

    // Reloading the drafts from preferences throws away unsaved switch and lead time edits.
    // buildState reads the drafts, so this has to happen before it runs.
    fun refresh() {
        val prefs = preferencesStore.get()
        draftLeadTimeMinutes = prefs.leadTimeMinutes
        draftAlarmEnabled = prefs.alarmEnabled
        draftNotificationEnabled = prefs.notificationEnabled
        // Only the data fields come from buildState; everything listed below is carried over from
        // the previous state, so an open dialog, typed credentials or card layout survive a
        // refresh. Any new transient field has to be added here, or it falls back to the
        // constructor default on every refresh, as confirmation, leadTimeError and the
        // pending delete and report fields already do.
        val previous = _uiState.value
        val scheduledState = buildState()
        // Once today's check exists, the confirmation card collapses, but not while a server
        // dialog is open, so the card holding the open dialog stays as it was.
        val todayAlreadyComplete = scheduledState.todayCompletion != null
        _uiState.value =
            scheduledState.copy(
                cardExpanded = previous.cardExpanded,
                upcomingCardExpanded = previous.upcomingCardExpanded,
                logCardExpanded = previous.logCardExpanded,
                confirmationCardExpanded =
                    if (todayAlreadyComplete && previous.serverDialogMode == null) false
                    else previous.confirmationCardExpanded,
                serverDialogMode = previous.serverDialogMode,
                statementVisible = previous.statementVisible,
                statementAccepted = previous.statementAccepted,
                statementError = previous.statementError,
                mechanicIdText = previous.mechanicIdText,
                pinText = previous.pinText,
                mechanicIdError = previous.mechanicIdError,
                pinError = previous.pinError,
                credentialsSaved = previous.credentialsSaved,
                credentialSaveError = previous.credentialSaveError,
                handshakeChecking = previous.handshakeChecking,
                handshakeError = previous.handshakeError,
                serverPipelineRunning = previous.serverPipelineRunning,
                serverPipelineLog = previous.serverPipelineLog,
                serverPipelineError = previous.serverPipelineError,
                serverConfirmationResult = previous.serverConfirmationResult,
                serverConfirmationShiftDate = previous.serverConfirmationShiftDate,
                localStatusSaved = previous.localStatusSaved,
                reconciliationMessage = previous.reconciliationMessage,
                editingShiftTimeCode = previous.editingShiftTimeCode,
                editingShiftTimeDefaultStart = previous.editingShiftTimeDefaultStart,
                editingShiftTimeDefaultEnd = previous.editingShiftTimeDefaultEnd,
                editingShiftTimeHours = previous.editingShiftTimeHours,
                cleanupCardExpanded = previous.cleanupCardExpanded,
            )
    }

    // Resolves the schedules from the active-slot selection. Gate switching, buildState, record
    // toggling and the mapping signature all share it.
    internal fun resolveActiveSchedules(): List<EffectiveSchedule> =
        ActiveScheduleSlotResolver.resolveEffectiveSchedules(activeScheduleStore, effectiveScheduleStore)

    // This has side effects as well as building state. It purges expired checks first, so the log
    // and today's completion reflect the retention setting. It may also clear the server state
    // store, and every refresh passes through it.
    private fun buildState(): ToolboxUiState {
        purgeIfDue()
        val prefs = preferencesStore.get()
        val reminderSet = reminderSetStore.get()
        // The comparison below is strict, so a reminder due at exactly this millisecond is already
        // left out. A null reminder set gives an empty list, and the rest are sorted soonest
        // first.
        val nowMillis = clock.instant().toEpochMilli()
        val reminders =
            reminderSet
                ?.reminders
                ?.values
                ?.filter { it.fireAtEpochMillis > nowMillis }
                ?.sortedBy { it.fireAtEpochMillis }
                .orEmpty()
        // Stored credentials are shown only when the validator accepts them; otherwise the fields
        // appear empty and credentialsSaved is false.
        val storedCredentials = credentialsStore.read()
            ?.takeIf { ToolboxCredentialsValidator.normalizedOrNull(it.mechanicId, it.pin) != null }
        // Server state is shown only when it belongs to the saved Mechanic ID. Otherwise an empty
        // state is used, and the store is cleared only if it actually holds history or
        // confirmations.
        val storedServerState = serverStateStore.get().let { state ->
            if (storedCredentials != null && state.mechanicId == storedCredentials.mechanicId) {
                state
            } else {
                if (state.history.isNotEmpty() || state.effectiveConfirmations.isNotEmpty()) {
                    serverStateStore.clear()
                }
                ToolboxServerState()
            }
        }
        // get() feeds tracked-shift resolution and today's completion. The log uses getLocal(),
        // shown newest first.
        val confirmedChecks = confirmedCheckStore.get()
        val completionLog =
            confirmedCheckStore.getLocal().checks.values
                .sortedByDescending { it.confirmedAtEpochMillis }
        val activeSchedules = resolveActiveSchedules()
        val rulesDictionary = rulesDictionaryStore.get()
        val overrides = numericTimeOverridesStore.get()
        val anchors = shiftTypeAnchorStore.get()
        val trackedState =
            TrackedShiftResolver.resolve(
                activeSchedules,
                rulesDictionary,
                overrides,
                anchors,
                confirmedChecks,
                clock,
            )
        // Keyed by the tracked row's date, not by the clock's date. It is null when there is no
        // tracked row or when the merged schedules have no entry for that date.
        val todayCode =
            trackedState.tracked?.date?.let { date ->
                CombinedEffectiveDayMap.merge(activeSchedules)[date]?.effectiveValue
            }
        // End of the resolved shift interval as HH:mm. It is null when there is no code or when
        // ShiftTimes cannot resolve an interval for it.
        val shiftEnd =
            todayCode?.let { code ->
                val interval =
                    ShiftTimes.resolveInterval(
                        rawCode = code,
                        dictionary = rulesDictionary,
                        numericOverrides = overrides,
                        fallbackAnchors = anchors,
                    )
                interval?.end?.format(ANCHOR_FORMAT)
            }
        // LocalDate.toString gives the ISO-8601 form in the clock's zone, and confirmed checks are
        // looked up by that string.
        val todayKey = LocalDate.now(clock).toString()
        val todayCompletion =
            confirmedChecks.checks[todayKey]

        // leadTimeMinutesText comes from saved preferences and not from the draft, so a refresh
        // replaces any text the user typed.
        return ToolboxUiState(
            leadTimeMinutesText = prefs.leadTimeMinutes.toString(),
            alarmChecked = draftAlarmEnabled,
            notificationChecked = draftNotificationEnabled,
            upcomingReminders = reminders,
            confirmedChecks = completionLog,
            recordsEnabled = prefs.recordsEnabled,
            trackedRow = trackedState.tracked,
            trackedPhase = trackedState.trackedPhase,
            trackedRowCode = todayCode,
            shiftEndTimeText = shiftEnd,
            todayCompletion = todayCompletion?.let {
                ToolboxCompletionSummary(
                    fullName = it.fullName,
                    date = it.date,
                    confirmedAtEpochMillis = it.confirmedAtEpochMillis,
                    source = it.source,
                )
            },
            mechanicIdText = storedCredentials?.mechanicId.orEmpty(),
            pinText = storedCredentials?.pin.orEmpty(),
            credentialsSaved = storedCredentials != null,
            serverHistory = storedServerState.history,
            serverEffectiveConfirmations = storedServerState.effectiveConfirmations,
            cleanupRetentionDays = prefs.cleanupRetentionDays,
            gateUnlocked = prefs.gateUnlocked,
            gateDialogVisible = !prefs.gateUnlocked && !prefs.gatePromptShown,
            soundUri = prefs.soundUri,
            soundDisplayName = prefs.soundDisplayName,
            vibrationEnabled = prefs.vibrationEnabled,
            coverageNotice = dualMonthPreferencesStore.get().pendingFallbackNotice,
        )
    }

    /** Acknowledge the coverage fallback notice and clear it. */
    fun onCoverageNoticeAcknowledged() {
        // Clears only the pending notice and keeps the other dual-month preferences; the refresh
        // then shows a null coverageNotice.
        val prefs = dualMonthPreferencesStore.get()
        dualMonthPreferencesStore.set(prefs.copy(pendingFallbackNotice = null))
        refresh()
    }

    private fun purgeIfDue() {
        // A null retention means records are kept forever, so nothing is purged. Otherwise
        // ToolboxCleanup turns the day count and the clock into a cutoff in epoch milliseconds.
        val retentionDays = preferencesStore.get().cleanupRetentionDays ?: return
        confirmedCheckStore.purgeOlderThan(
            ToolboxCleanup.cutoffEpochMillis(retentionDays, clock),
        )
    }

    /** Attach a photo URI to an existing check row. */
    fun onAttachPhoto(date: String, photoUri: String) {
        // The photo is stored first, then the state is rebuilt and the listener is notified.
        confirmedCheckStore.attachPhoto(date, photoUri)
        refresh()
        onToolboxDataChanged()
    }

    // The raw text is always shown and any earlier save confirmation is cleared. For example,
    // "abc" gives "Enter a whole number", "-5" gives "Must be zero or more", and "15" sets the
    // draft to 15. Invalid text leaves the previous draft in place, and onSet refuses to save
    // while an error is shown.
    fun onLeadTimeChanged(text: String) {
        _uiState.update { it.copy(leadTimeMinutesText = text, confirmation = null) }
        val minutes = text.toIntOrNull()
        val error =
            when {
                minutes == null -> "Enter a whole number"
                minutes < 0 -> "Must be zero or more"
                else -> null
            }
        _uiState.update { it.copy(leadTimeError = error) }
        if (error == null && minutes != null) {
            draftLeadTimeMinutes = minutes
        }
    }

    // Only the draft and the shown switch change here. Nothing is persisted until onSet, and a
    // refresh before then puts the switch back to its saved value.
    fun onAlarmToggled(checked: Boolean) {
        draftAlarmEnabled = checked
        _uiState.update { it.copy(alarmChecked = checked, confirmation = null) }
    }

    fun onNotificationToggled(checked: Boolean) {
        draftNotificationEnabled = checked
        _uiState.update { it.copy(notificationChecked = checked, confirmation = null) }
    }

    // Does nothing while the lead time text is invalid. It saves all three drafts, marks the
    // settings as configured and regenerates reminders, so the confirmation below reads the new
    // reminder set.
    fun onSet() {
        if (_uiState.value.leadTimeError != null) return
        preferencesStore.set(
            preferencesStore.get().copy(
                leadTimeMinutes = draftLeadTimeMinutes,
                alarmEnabled = draftAlarmEnabled,
                notificationEnabled = draftNotificationEnabled,
                configured = true,
            ),
        )
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        // This takes the earliest reminder still ahead in the freshly regenerated set (today's may
        // already be past); none gives the "no upcoming working day" message.
        val firstReminder =
            reminderSetStore.get()?.reminders?.values
                ?.filter { it.fireAtEpochMillis > clock.millis() }
                ?.minByOrNull { it.fireAtEpochMillis }
        // The confirmation is computed before refresh, from the set that regenerate has just
        // written.
        val confirmation = formatConfirmation(firstReminder?.fireAtEpochMillis)
        // refresh has to run before the confirmation is set, because refresh rebuilds the state
        // without confirmation and would wipe it.
        refresh()
        // Collapses the settings card after a successful save, whatever the refresh carried over.
        _uiState.update { it.copy(cardExpanded = false, confirmation = confirmation) }
    }

    // A null time gives the message that no working day is scheduled. Otherwise the day gap is
    // counted in the clock's zone: 0 adds "that's today", 1 adds "that's tomorrow", and any other
    // gap adds no suffix.
    private fun formatConfirmation(firstFireAtEpochMillis: Long?): String {
        if (firstFireAtEpochMillis == null) {
            return "Toolbox reminder settings saved — no upcoming working day in the current schedule yet."
        }
        val zone = clock.zone
        val fireDate = Instant.ofEpochMilli(firstFireAtEpochMillis).atZone(zone).toLocalDate()
        val today = LocalDate.now(clock)
        val between = ChronoUnit.DAYS.between(today, fireDate)
        val dayLabel =
            when (between) {
                0L -> " — that's today"
                1L -> " — that's tomorrow"
                else -> ""
            }
        return "Reminder set for ${formatToolboxDateTime(firstFireAtEpochMillis, zone)}$dayLabel"
    }

    // The card toggles only flip a flag. refresh copies the flags from the previous state, so the
    // layout survives rebuilds.
    fun onToggleCard() {
        _uiState.update { it.copy(cardExpanded = !it.cardExpanded) }
    }

    fun onToggleUpcomingCard() {
        _uiState.update { it.copy(upcomingCardExpanded = !it.upcomingCardExpanded) }
    }

    fun onToggleConfirmationCard() {
        _uiState.update { it.copy(confirmationCardExpanded = !it.confirmationCardExpanded) }
    }

    // The two entry points differ only in mode. CONFIRM also needs the statement to be accepted
    // and a tracked row when the pipeline runs.
    fun onOpenServerConfirmation(currentWifiSsid: String?, settings: ToolboxNetworkSettings) {
        openServerDialog(ToolboxServerDialogMode.CONFIRM, currentWifiSsid, settings)
    }

    fun onOpenServerStatus(currentWifiSsid: String?, settings: ToolboxNetworkSettings) {
        openServerDialog(ToolboxServerDialogMode.STATUS, currentWifiSsid, settings)
    }

    // Prepares the dialog from stored data: validated credentials, bound server history and a
    // Wi-Fi check. The probe starts only when both the network and the credentials are usable.
    private fun openServerDialog(mode: ToolboxServerDialogMode, currentWifiSsid: String?, settings: ToolboxNetworkSettings) {
        val credentials = credentialsStore.read()
            ?.takeIf { ToolboxCredentialsValidator.normalizedOrNull(it.mechanicId, it.pin) != null }
        // This may clear the server store or drop its effective confirmations before the history
        // is shown.
        val storedServerState = boundServerState(credentials, settings)
        // The Wi-Fi check fails whenever the network settings are not configured, whatever the
        // SSID is. A null SSID never equals the required one.
        val wiFiMatchesSettings = settings.isConfigured && currentWifiSsid == settings.requiredSsid
        val wiFiError = if (wiFiMatchesSettings) {
            null
        } else {
            "Wrong Wi-Fi network. Connect to ${settings.requiredSsid.ifBlank { "the configured network" }} and try again."
        }
        // The earlier probe is cancelled so it does not go on to overwrite the handshake fields of
        // the freshly reset dialog.
        cancelProbe()
        // Every dialog field is reset, and a wrong network shows up as a pipeline error right
        // away.
        _uiState.update {
            it.copy(
                serverDialogMode = mode,
                statementVisible = false,
                statementAccepted = false,
                statementError = null,
                mechanicIdText = credentials?.mechanicId.orEmpty(),
                pinText = credentials?.pin.orEmpty(),
                mechanicIdError = null,
                pinError = null,
                credentialsSaved = credentials != null,
                credentialSaveError = null,
                handshakeChecking = false,
                handshakeError = null,
                serverPipelineRunning = false,
                serverPipelineLog = emptyList(),
                serverPipelineError = wiFiError,
                serverHistory = storedServerState.history,
                serverEffectiveConfirmations = storedServerState.effectiveConfirmations,
                serverConfirmationResult = null,
                serverConfirmationShiftDate = null,
                localStatusSaved = false,
                reconciliationMessage = null,
            )
        }
        // With no valid saved credentials, the probe waits until onSaveServerCredentials succeeds.
        if (wiFiError == null && credentials != null) {
            launchProbe(credentials.mechanicId, settings)
        }
    }

    // Cancels both coroutines and clears the dialog and pipeline fields. It keeps the typed
    // credentials and the server history.
    fun onDismissServerDialog() {
        serverJob?.cancel()
        serverJob = null
        cancelProbe()
        // Mirrors refresh: once today is complete, closing the dialog collapses the confirmation
        // card.
        val todayAlreadyComplete = _uiState.value.todayCompletion != null
        _uiState.update {
            it.copy(
                confirmationCardExpanded = if (todayAlreadyComplete) false else it.confirmationCardExpanded,
                serverDialogMode = null,
                statementVisible = false,
                statementAccepted = false,
                statementError = null,
                handshakeChecking = false,
                handshakeError = null,
                serverPipelineRunning = false,
                serverPipelineLog = emptyList(),
                serverPipelineError = null,
                serverConfirmationResult = null,
                serverConfirmationShiftDate = null,
                localStatusSaved = false,
                reconciliationMessage = null,
            )
        }
    }

    // Sets handshakeChecking before launching so the screen shows progress at once. A Failure
    // result shows its message as the error; any other result clears the error.
    private fun launchProbe(mechanicId: String, settings: ToolboxNetworkSettings) {
        probeJob?.cancel()
        _uiState.update { it.copy(handshakeChecking = true, handshakeError = null) }
        probeJob = viewModelScope.launch {
            val result = serverClient.probe(settings.requiredUrl, mechanicId)
            _uiState.update {
                it.copy(
                    handshakeChecking = false,
                    handshakeError = (result as? ToolboxServerProbeResult.Failure)?.message,
                )
            }
        }
    }

    private fun cancelProbe() {
        probeJob?.cancel()
        probeJob = null
    }

    // Showing or hiding the statement does not affect whether it is accepted.
    fun onStatementVisibilityChanged(visible: Boolean) = _uiState.update {
        it.copy(statementVisible = visible)
    }

    // Unticking the statement shows the mandatory error at once, and ticking it clears the error.
    fun onStatementAcceptedChanged(accepted: Boolean) = _uiState.update {
        it.copy(
            statementAccepted = accepted,
            statementError = if (accepted) null else "Agreement with the Toolbox statement is mandatory.",
        )
    }

    // Edits are ignored while the pipeline runs. Input is upper-cased and cut to 16 characters, so
    // "l12" becomes "L12". credentialsSaved is recomputed against the store, so typing back to the
    // saved values marks them as saved again.
    fun onMechanicIdChanged(raw: String) {
        if (_uiState.value.serverPipelineRunning) return
        val sanitized = raw.uppercase().take(16)
        _uiState.update {
            it.copy(
                mechanicIdText = sanitized,
                mechanicIdError = null,
                credentialSaveError = null,
                credentialsSaved = credentialsMatchSaved(sanitized, it.pinText),
                handshakeError = null,
            )
        }
    }

    // Cut to 16 characters without changing case. The saved-state flag is recomputed against the
    // current Mechanic ID text.
    fun onPinChanged(raw: String) {
        if (_uiState.value.serverPipelineRunning) return
        val sanitized = raw.take(16)
        _uiState.update {
            it.copy(
                pinText = sanitized,
                pinError = null,
                credentialSaveError = null,
                credentialsSaved = credentialsMatchSaved(it.mechanicIdText, sanitized),
                handshakeError = null,
            )
        }
    }

    // Ignored while the pipeline runs. Validation failures set the field errors and stop here. A
    // missing previous ID also counts as a new principal.
    fun onSaveServerCredentials(currentWifiSsid: String?, settings: ToolboxNetworkSettings) {
        if (_uiState.value.serverPipelineRunning) return
        val current = _uiState.value
        val credentials = validateCredentials(current.mechanicIdText, current.pinText) ?: return
        val previousMechanicId = credentialsStore.read()?.mechanicId
        // runCatching covers both the clear and the save, so an exception from either one reports
        // that the credentials were not saved.
        val savedSuccessfully = runCatching {
            // A different principal's server state is cleared before the new credentials are written.
            if (previousMechanicId != credentials.mechanicId) serverStateStore.clear()
            credentialsStore.save(credentials)
        }.isSuccess
        _uiState.update {
            // For a new principal, the shown server results are emptied even if the save failed,
            // so another ID's audit is never displayed.
            val newPrincipal = previousMechanicId != credentials.mechanicId
            it.copy(
                mechanicIdText = credentials.mechanicId,
                pinText = credentials.pin,
                credentialsSaved = savedSuccessfully,
                credentialSaveError = if (savedSuccessfully) null else "Credentials could not be saved securely on this device.",
                serverHistory = if (newPrincipal) emptyList() else it.serverHistory,
                serverEffectiveConfirmations = if (newPrincipal) emptyList() else it.serverEffectiveConfirmations,
                serverConfirmationResult = if (newPrincipal) null else it.serverConfirmationResult,
                serverConfirmationShiftDate = if (newPrincipal) null else it.serverConfirmationShiftDate,
                localStatusSaved = if (newPrincipal) false else it.localStatusSaved,
                reconciliationMessage = if (newPrincipal) null else it.reconciliationMessage,
            )
        }
        // The probe starts only after a successful save and on the required network, the same
        // condition openServerDialog uses.
        if (savedSuccessfully && settings.isConfigured && currentWifiSsid == settings.requiredSsid) {
            launchProbe(credentials.mechanicId, settings)
        }
    }

    // The checks run in order: an open dialog, the network, the field format, a match with the
    // saved credentials, then for CONFIRM the statement. Each failure sets its own message and
    // returns before any coroutine starts.
    fun onRunServerOperation(currentWifiSsid: String?, settings: ToolboxNetworkSettings) {
        val current = _uiState.value
        val mode = current.serverDialogMode ?: return
        if (!settings.isConfigured || currentWifiSsid != settings.requiredSsid) {
            _uiState.update {
                it.copy(serverPipelineError = "Wrong Wi-Fi network. Connect to ${settings.requiredSsid.ifBlank { "the configured network" }} and try again.")
            }
            return
        }
        // validateCredentials sets or clears both field errors as a side effect.
        val credentials = validateCredentials(current.mechanicIdText, current.pinText) ?: return
        // The typed values must equal the stored ones, so unsaved edits cannot be sent.
        if (!credentialsMatchSaved(credentials.mechanicId, credentials.pin)) {
            _uiState.update {
                it.copy(
                    credentialsSaved = false,
                    credentialSaveError = "Save the current Mechanic ID and PIN before continuing.",
                )
            }
            return
        }
        // The return value is ignored. The call is made so that a mismatched binding clears the
        // store, or a changed mapping drops the confirmations, before the operation runs.
        boundServerState(credentials, settings)
        if (mode == ToolboxServerDialogMode.CONFIRM && !current.statementAccepted) {
            _uiState.update {
                it.copy(statementError = "Agreement with the Toolbox statement is mandatory.")
            }
            return
        }
        // Cancels any earlier run and the handshake probe so that only this pipeline updates the
        // state.
        serverJob?.cancel()
        cancelProbe()
        _uiState.update {
            it.copy(
                handshakeChecking = false,
                serverPipelineRunning = true,
                serverPipelineError = null,
                serverPipelineLog = emptyList(),
                serverConfirmationResult = null,
                serverConfirmationShiftDate = null,
                localStatusSaved = false,
                reconciliationMessage = null,
            )
        }
        // The coroutine works from the snapshot taken at entry: the mode, the credentials and the
        // tracked row do not follow later state changes.
        serverJob = viewModelScope.launch {
            when (mode) {
                ToolboxServerDialogMode.CONFIRM -> {
                    val tracked = current.trackedRow
                    if (tracked == null) {
                        _uiState.update {
                            it.copy(serverPipelineError = "The active schedule does not contain a tracked shift available for Toolbox confirmation.")
                        }
                    } else {
                        // The shift date is stored before the operation runs, because
                        // onSaveLocalServerConfirmation needs both it and the result.
                        _uiState.update { it.copy(serverConfirmationShiftDate = tracked.date) }
                        runServerOperation(mode, settings, credentials, current)
                    }
                }
                ToolboxServerDialogMode.STATUS -> runServerOperation(mode, settings, credentials, current)
            }
            // Reached on every normal path, including a missing tracked row. If the job is
            // cancelled during the operation, this may not run; dismiss and a new run set the flag
            // themselves.
            _uiState.update { it.copy(serverPipelineRunning = false) }
        }
    }

    // Needs both the result and its shift date; otherwise it does nothing. The single server entry
    // is reconciled into the local checks, and then only that date's reminders and notification
    // are cleared and the ring is stopped.
    fun onSaveLocalServerConfirmation() {
        val result = _uiState.value.serverConfirmationResult ?: return
        val shiftDate = _uiState.value.serverConfirmationShiftDate ?: return
        confirmedCheckStore.reconcileFromServer(
            listOf(
                ToolboxServerEffectiveConfirmation(
                    shiftDate = shiftDate,
                    serverEntry = result,
                ),
            ),
        )
        scheduleDataChangeTrigger.cancelToolboxReminders(date = shiftDate)
        statusBarNotifier.clear(shiftDate)
        onStopActiveRing()
        onToolboxDataChanged()
        refresh()
        // Set after refresh so the success flag reflects this save.
        _uiState.update {
            it.copy(
                localStatusSaved = true,
            )
        }
    }

    // Two empty cases get different messages. No history at all means the server returned nothing,
    // while history without effective confirmations means no row mapped to a Day or Night shift.
    fun onRewriteLocalFromServer() {
        val current = _uiState.value
        if (current.serverHistory.isEmpty()) {
            _uiState.update { it.copy(reconciliationMessage = "There are no server rows to copy.") }
            return
        }
        if (current.serverEffectiveConfirmations.isEmpty()) {
            _uiState.update {
                it.copy(reconciliationMessage = "No server rows matched a Day or Night shift in the active schedule.")
            }
            return
        }
        // Reconciles every mapped row, then regenerates all reminders rather than cancelling date
        // by date, since several dates may change.
        confirmedCheckStore.reconcileFromServer(current.serverEffectiveConfirmations)
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        onToolboxDataChanged()
        refresh()
        // The count comes from the snapshot used for reconciling. For example, three mapped rows
        // give "updated from 3 server row(s)".
        _uiState.update {
            it.copy(
                reconciliationMessage =
                    "Local Toolbox history was updated from ${current.serverEffectiveConfirmations.size} server row(s).",
            )
        }
    }

    // An empty store is returned as it is. When there is history, it stays valid only if
    // credentials exist, the IDs match, and the configured URL normalizes to the stored server
    // origin; otherwise the store is cleared and an empty state is returned. A failed
    // normalization also counts as a mismatch.
    private fun boundServerState(
        credentials: ToolboxCredentials?,
        settings: ToolboxNetworkSettings,
    ): ToolboxServerState {
        val current = serverStateStore.get()
        val hasServerAuditHistory = current.history.isNotEmpty() || current.effectiveConfirmations.isNotEmpty()
        if (!hasServerAuditHistory) return current
        val serverOrigin = normalizeToolboxServerOrigin(settings.requiredUrl)
        val serverBindingValid = credentials != null &&
            current.mechanicId == credentials.mechanicId &&
            serverOrigin != null &&
            current.serverOrigin == serverOrigin
        if (!serverBindingValid) {
            serverStateStore.clear()
            return ToolboxServerState()
        }
        // The signature covers the active schedules, the rules, the overrides, the anchors and the
        // zone. A matching signature keeps the state unchanged.
        val currentMappingHash = ToolboxServerMappingContext.signature(
            resolveActiveSchedules(),
            rulesDictionaryStore.get(),
            numericTimeOverridesStore.get(),
            shiftTypeAnchorStore.get(),
            clock.zone,
        )
        if (current.mappingContextHash == currentMappingHash) return current
        // A different signature keeps the history but drops the effective confirmations, since
        // they were mapped with other inputs. The new signature is stored so the next check
        // passes.
        val invalidatedForMapping = current.copy(
            effectiveConfirmations = emptyList(),
            mappingContextHash = currentMappingHash,
        )
        serverStateStore.set(invalidatedForMapping)
        return invalidatedForMapping
    }

    // Field errors come from the separate validators, so each field reports on its own. For
    // example, a valid ID with a three-digit PIN shows only the PIN error and returns null.
    private fun validateCredentials(mechanicIdRaw: String, pinRaw: String): ToolboxCredentials? {
        val credentials = ToolboxCredentialsValidator.normalizedOrNull(mechanicIdRaw, pinRaw)
        _uiState.update {
            it.copy(
                mechanicIdError = if (ToolboxCredentialsValidator.isMechanicIdValid(mechanicIdRaw)) null else "Use 1–3 letters followed by 2–5 digits (for example L12).",
                pinError = if (ToolboxCredentialsValidator.isPinValid(pinRaw)) null else "PIN must contain exactly 4 digits.",
            )
        }
        return credentials
    }

    // False when nothing is saved. The Mechanic ID is compared in normalized form and the PIN
    // after trimming, so "l12" with " 1234" matches a saved L12/1234.
    private fun credentialsMatchSaved(mechanicIdRaw: String, pinRaw: String): Boolean {
        val saved = credentialsStore.read() ?: return false
        return saved.mechanicId == ToolboxCredentialsValidator.normalizeMechanicId(mechanicIdRaw) &&
            saved.pin == pinRaw.trim()
    }

    // Internal so the pipeline code in the module can report progress. The HISTORY_RECEIVED text
    // depends on the open dialog mode. A line whose text is already logged is skipped, so a
    // repeated stage appears once, in order of first arrival.
    internal fun appendServerStage(stage: ToolboxServerStage) {
        val text = when (stage) {
            ToolboxServerStage.SERVER_FOUND -> "Server found"
            ToolboxServerStage.CREDENTIALS_SENT -> "Mechanic ID and PIN sent"
            ToolboxServerStage.AUTHENTICATED -> "Authentication OK"
            ToolboxServerStage.CONFIRMATION_SENT -> "Confirmation sent"
            ToolboxServerStage.HISTORY_RECEIVED -> if (_uiState.value.serverDialogMode == ToolboxServerDialogMode.CONFIRM) {
                "Historical data and latest entry received"
            } else {
                "Historical data received"
            }
        }
        _uiState.update {
            if (it.serverPipelineLog.any { line -> line.text == text }) it
            else it.copy(
                serverPipelineLog = it.serverPipelineLog + ToolboxPipelineLogLine(
                    text = text,
                ),
            )
        }
    }

    // Persists the setting and regenerates reminders. When records are turned off, only an
    // unconfirmed tracked shift's notification is cleared; unlike the gate switch, no ring is
    // stopped.
    fun onRecordsToggled(checked: Boolean) {
        preferencesStore.set(preferencesStore.get().copy(recordsEnabled = checked))
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        if (!checked) {
            val tracked =
                TrackedShiftResolver.resolve(
                    resolveActiveSchedules(),
                    rulesDictionaryStore.get(),
                    numericTimeOverridesStore.get(),
                    shiftTypeAnchorStore.get(),
                    confirmedCheckStore.get(),
                    clock,
                ).tracked
            tracked
                ?.takeIf { !it.confirmed }
                ?.let { statusBarNotifier.clear(it.date) }
        }
        refresh()
    }

    // The confirmation time comes from the injected clock. Only that date's reminders and
    // notification are cleared, the ring is stopped, and the state is rebuilt before the listener
    // is notified.
    fun onRowCheckDone(date: String) {
        val nowMillis = Instant.now(clock).toEpochMilli()
        confirmedCheckStore.recordChecked(date, nowMillis)
        scheduleDataChangeTrigger.cancelToolboxReminders(
            date = date
        )
        statusBarNotifier.clear(date)
        onStopActiveRing()
        refresh()
        onToolboxDataChanged()
    }

    // Deleting takes two steps: the date waits here until onConfirmDeleteRow or onCancelDeleteRow.
    // refresh does not carry it over, so a rebuild also dismisses the request.
    fun onRequestDeleteRow(date: String) {
        _uiState.update { it.copy(pendingDeleteDate = date) }
    }

    fun onCancelDeleteRow() {
        _uiState.update { it.copy(pendingDeleteDate = null) }
    }

    // Does nothing when no deletion is pending. The stored row is removed before the pending date
    // is cleared and the state rebuilt.
    fun onConfirmDeleteRow() {
        val date = _uiState.value.pendingDeleteDate ?: return
        confirmedCheckStore.delete(date)
        _uiState.update { it.copy(pendingDeleteDate = null) }
        refresh()
        onToolboxDataChanged()
    }

    /** Open the shift-times edit dialog for the currently tracked row (pre-filled). */
    fun onRequestEditShiftTime() {
        // The dialog opens only when a tracked code exists and its interval can be resolved;
        // otherwise nothing happens. The defaults are filled in as HH:mm.
        val code = _uiState.value.trackedRowCode ?: return
        val interval = ShiftTimes.resolveInterval(
            rawCode = code,
            dictionary = rulesDictionaryStore.get(),
            numericOverrides = numericTimeOverridesStore.get(),
            fallbackAnchors = shiftTypeAnchorStore.get(),
        ) ?: return
        _uiState.update {
            it.copy(
                editingShiftTimeCode = code,
                editingShiftTimeDefaultStart = interval.start.format(ANCHOR_FORMAT),
                editingShiftTimeDefaultEnd = interval.end.format(ANCHOR_FORMAT),
                editingShiftTimeHours = interval.hours,
            )
        }
    }

    // Clears all four editing fields together, which closes the dialog.
    fun onCancelEditShiftTime() {
        _uiState.update {
            it.copy(
                editingShiftTimeCode = null,
                editingShiftTimeDefaultStart = null,
                editingShiftTimeDefaultEnd = null,
                editingShiftTimeHours = null,
            )
        }
    }

    /** Persist the edited start/end, then regenerate reminders. */
    fun onConfirmEditShiftTime(start: String, end: String) {
        // Does nothing if no edit is open. applyTimeOverride returns both structures, and
        // reference inequality decides which ones are written back, so a store is written only
        // when a new object comes back.
        val code = _uiState.value.editingShiftTimeCode ?: return
        val dictionary = rulesDictionaryStore.get()
        val overrides = numericTimeOverridesStore.get()
        val (newDict, newOverrides) = applyTimeOverride(
            code = code,
            dictionary = dictionary,
            numericOverrides = overrides,
            start = start,
            end = end,
        )
        if (newDict !== dictionary) rulesDictionaryStore.set(newDict)
        if (newOverrides !== overrides) numericTimeOverridesStore.set(newOverrides)
        _uiState.update {
            it.copy(
                editingShiftTimeCode = null,
                editingShiftTimeDefaultStart = null,
                editingShiftTimeDefaultEnd = null,
                editingShiftTimeHours = null,
            )
        }
        // Regeneration reads the dictionary again, so it uses the value that may have just been
        // saved.
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionaryStore.get(),
            clock = clock,
        )
        refresh()
    }

    fun onToggleLogCard() {
        _uiState.update { it.copy(logCardExpanded = !it.logCardExpanded) }
    }

    // Kept apart from pendingDeleteDate so the log and row delete confirmations do not interfere,
    // even though both delete from the same store.
    fun onRequestDeleteLogEntry(date: String) {
        _uiState.update { it.copy(pendingLogDeleteDate = date) }
    }

    fun onCancelDeleteLogEntry() {
        _uiState.update { it.copy(pendingLogDeleteDate = null) }
    }

    fun onConfirmDeleteLogEntry() {
        val date = _uiState.value.pendingLogDeleteDate ?: return
        confirmedCheckStore.delete(date)
        _uiState.update { it.copy(pendingLogDeleteDate = null) }
        refresh()
        onToolboxDataChanged()
    }

    fun onToggleCleanupCard() {
        _uiState.update { it.copy(cleanupCardExpanded = !it.cleanupCardExpanded) }
    }

    /** Set the auto-purge horizon (null keeps everything); the following refresh purges immediately. */
    fun onCleanupRetentionSelected(days: Int?) {
        // Null is passed through as is, and purgeIfDue then skips the purge.
        preferencesStore.set(preferencesStore.get().copy(cleanupRetentionDays = days))
        refresh()
    }

    /** Save the selected sound and its display name, and update the UI state. */
    fun onSoundSelected(uri: String?, displayName: String?) {
        // Persists and patches the state directly without a refresh or a reminder regeneration.
        val prefs = preferencesStore.get().copy(soundUri = uri, soundDisplayName = displayName)
        preferencesStore.set(prefs)
        _uiState.update { it.copy(soundUri = uri, soundDisplayName = displayName) }
    }

    fun onVibrationToggled(checked: Boolean) {
        // Like the sound choice, this is saved and shown without regenerating reminders.
        preferencesStore.set(preferencesStore.get().copy(vibrationEnabled = checked))
        _uiState.update { it.copy(vibrationEnabled = checked) }
    }

    /**
     * Regenerate reminders and surface a summary of pending, armed and fired Toolbox reminders.
     * [permissionGranted] is supplied by the screen.
     */
    fun onConfirmToolboxState(permissionGranted: Boolean) {
        // Both sets are read after regeneration and before refresh. The report is set after
        // refresh because refresh rebuilds the state without the report fields.
        val rulesDictionary = rulesDictionaryStore.get()
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionary,
            clock = clock,
        )
        val base = reminderSetStore.get()
        val esc = escalationSetStore.get()
        refresh()
        val report = buildToolboxStateReport(base?.reminders?.values, esc?.reminders?.values, permissionGranted)
        _uiState.update { it.copy(toolboxStateReport = report) }
    }

    fun onDismissToolboxStateReport() {
        _uiState.update { it.copy(toolboxStateReport = null) }
    }

    // Merges the base and escalation reminders, where null sets count as empty, and ignores
    // disabled ones. Fired means the fire time is at or before now. For example, three enabled
    // reminders, one past and two ahead with one armed, give totalEnabled 2, armedConfirmed 1 and
    // expiredCount 1.
    private fun buildToolboxStateReport(
        base: Collection<ToolboxReminder>?,
        esc: Collection<ToolboxReminder>?,
        permissionGranted: Boolean,
    ): ToolboxStateReport {
        val now = clock.instant().toEpochMilli()
        val all = (base ?: emptyList()) + (esc ?: emptyList())
        val enabled = all.filter { it.enabled }
        val (fired, upcoming) = enabled.partition { it.fireAtEpochMillis <= now }
        val armedCount = upcoming.count { scheduleDataChangeTrigger.isToolboxArmed(it.requestCode) }
        return ToolboxStateReport(
            permissionGranted = permissionGranted,
            totalEnabled = upcoming.size,
            armedConfirmed = armedCount,
            expiredCount = fired.size,
        )
    }

    /**
     * Same summary as [onConfirmToolboxState], surfaced as the withdrawal report.
     */
    fun onConfirmToolboxWithdrawn(permissionGranted: Boolean) {
        // Follows the same steps as onConfirmToolboxState, and stores the result in the withdrawal
        // field so each report has its own dialog.
        val rulesDictionary = rulesDictionaryStore.get()
        scheduleDataChangeTrigger.regenerate(
            dictionary = rulesDictionary,
            clock = clock,
        )
        val base = reminderSetStore.get()
        val esc = escalationSetStore.get()
        refresh()
        val report = buildToolboxStateReport(base?.reminders?.values, esc?.reminders?.values, permissionGranted)
        _uiState.update { it.copy(toolboxWithdrawalReport = report) }
    }

    fun onDismissToolboxWithdrawalReport() {
        _uiState.update { it.copy(toolboxWithdrawalReport = null) }
    }
}

/** Formats anchor times as HH:mm. */
private val ANCHOR_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The clock is not passed through, so ViewModels from this factory use the system default zone
 * clock. A defaulted serverClient is created once per call of this function and shared by every
 * ViewModel its initializer builds.
 */
internal fun toolboxViewModelFactory(
    preferencesStore: ToolboxPreferencesStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    activeScheduleStore: ActiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    reminderSetStore: ToolboxReminderSetStore,
    escalationSetStore: ToolboxReminderSetStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    confirmedCheckStore: ToolboxConfirmedCheckStore,
    numericTimeOverridesStore: NumericTimeOverridesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
    statusBarNotifier: ToolboxStatusBarNotifier,
    onToolboxDataChanged: () -> Unit = {},
    onStopActiveRing: () -> Unit = {},
    credentialsStore: ToolboxCredentialsStore = EmptyToolboxCredentialsStore,
    serverStateStore: ToolboxServerStateStore = EmptyToolboxServerStateStore,
    serverClient: ToolboxServerClient = KtorToolboxServerClient(),
): ViewModelProvider.Factory =
    viewModelFactory {
        initializer {
            // Every dependency is passed by name, so the two ToolboxReminderSetStore arguments
            // cannot be swapped by position.
            ToolboxViewModel(
                preferencesStore = preferencesStore,
                effectiveScheduleStore = effectiveScheduleStore,
                activeScheduleStore = activeScheduleStore,
                rulesDictionaryStore = rulesDictionaryStore,
                reminderSetStore = reminderSetStore,
                escalationSetStore = escalationSetStore,
                scheduleDataChangeTrigger = scheduleDataChangeTrigger,
                confirmedCheckStore = confirmedCheckStore,
                numericTimeOverridesStore = numericTimeOverridesStore,
                shiftTypeAnchorStore = shiftTypeAnchorStore,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
                statusBarNotifier = statusBarNotifier,
                onToolboxDataChanged = onToolboxDataChanged,
                onStopActiveRing = onStopActiveRing,
                credentialsStore = credentialsStore,
                serverStateStore = serverStateStore,
                serverClient = serverClient,
            )
        }
    }
