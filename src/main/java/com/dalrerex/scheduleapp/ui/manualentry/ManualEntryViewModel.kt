/*
 * Backs a form for typing one employee's monthly schedule by hand, either as a new entry or as an
 * edit of an entry in an existing revision. All form data lives in one ManualEntryUiState held in
 * a StateFlow, and each user action replaces it through update. Day cells are painted with an
 * armed value, and a one-level memory lets a second tap undo a paint. onSave commits a revision,
 * records the employee identity and remembers the committed ids, then asks RevisionActivator to
 * activate the revision. applyActivateResult either finishes the save or stores an error or a
 * pending confirmation, and the confirm handlers retry activation with the remembered ids.
 */
package com.dalrerex.scheduleapp.ui.manualentry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.ManualRevisionCommitter
import com.dalrerex.scheduleapp.domain.revision.ManualScheduleBuilder
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import com.dalrerex.scheduleapp.domain.revision.RevisionDeleter
import com.dalrerex.scheduleapp.domain.revision.SecondSlotRejectionReason
import com.dalrerex.scheduleapp.domain.revision.parseEmployeeDayCells
import com.dalrerex.scheduleapp.domain.revision.resolveManualEmployeeId
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ioDispatcher and clock have defaults so that tests can swap them; clock decides the latest month
 * the form allows and is passed to activation.
 */
class ManualEntryViewModel(
    private val revisionStore: LocalRevisionStore,
    private val overlayStore: ReviewOverlayStore,
    private val activeScheduleStore: ActiveScheduleStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val rulesDictionaryStore: RulesDictionaryStore,
    private val identityStore: EmployeeIdentityStore,
    private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    // Revision being edited; null when creating a new entry.
    private val existingRevisionId: String? = null,
    // Employee id of the entry being edited; reused on save in edit mode
    // instead of resolving one through identityStore.
    private val existingEmployeeId: String? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemDefaultZone()
) : ViewModel() {

    /**
     * Carries the same stores and optional ids into the view model; ioDispatcher and clock are not
     * passed, so their defaults apply.
     */
    class Factory(
        private val revisionStore: LocalRevisionStore,
        private val overlayStore: ReviewOverlayStore,
        private val activeScheduleStore: ActiveScheduleStore,
        private val effectiveScheduleStore: EffectiveScheduleStore,
        private val rulesDictionaryStore: RulesDictionaryStore,
        private val identityStore: EmployeeIdentityStore,
        private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
        private val dualMonthPreferencesStore: DualMonthPreferencesStore,
        private val existingRevisionId: String? = null,
        private val existingEmployeeId: String? = null
    ) : ViewModelProvider.Factory {
        /**
         * Builds a ManualEntryViewModel whatever modelClass asks for, so the unchecked cast holds
         * only when this factory is used for this view model.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            @Suppress("UNCHECKED_CAST")
            return ManualEntryViewModel(
                revisionStore,
                overlayStore,
                activeScheduleStore,
                effectiveScheduleStore,
                rulesDictionaryStore,
                identityStore,
                scheduleDataChangeTrigger,
                dualMonthPreferencesStore,
                existingRevisionId,
                existingEmployeeId
            ) as T
        }
    }

    /**
     * Single source of form state; every handler below writes it only through update and reads
     * snapshots from value.
     */
    private val _state = MutableStateFlow(ManualEntryUiState())
    val state: StateFlow<ManualEntryUiState> = _state.asStateFlow()
    /**
     * Set inside onSave's commit block and read by the three confirm handlers; while null no save
     * has committed, so those handlers return without acting.
     */
    private var committedRevisionId: String? = null
    private var committedEmployeeId: String? = null
    // One-level revert memory per day: the value a day had before it was
    // last painted with a different value.
    private val revertValues = mutableMapOf<LocalDate, String>()

    init {
        // In edit mode the existing entry is loaded; if that fails (or in
        // new-entry mode) the form starts from the saved display name and a
        // freshly filled month.
        val paletteValues = buildPaletteValues()
        // Edit mode needs both ids; if only existingRevisionId is given, existingEntry is null and
        // the fallback below shows loadError.
        val existingEntry = if (existingRevisionId != null && existingEmployeeId != null) {
            loadExistingEntryForEditing(existingRevisionId, existingEmployeeId)
        } else {
            null
        }
        // The fallback keeps the default state's period and fill value and builds the norm and day
        // map from them, so the form always has a full month to paint.
        _state.update { current ->
            val prefilled = existingEntry ?: current.copy(
                employeeDisplayName = identityStore.get()?.employeeDisplayName.orEmpty(),
                normRawValue = defaultNormFor(current.period),
                dayValues = fillAll(current.period, current.fillAllValue),
                loadError = if (existingRevisionId != null) {
                    "Could not load the existing entry for editing — starting a new one instead."
                } else {
                    null
                }
            )
            // The palette is added in both branches, because loadExistingEntryForEditing builds a
            // state without one.
            prefilled.copy(paletteValues = paletteValues)
        }
    }

    // "" (blank) is always the first palette entry, followed by the built-in
    // "8" and "10" and then the dictionary's rule codes in sorted order.
    private fun buildPaletteValues(): List<String> {
        // Reads the rules dictionary at construction time; codes sort as strings, so "D10" comes
        // before "D2".
        val customCodes = rulesDictionaryStore.get().rules.keys.sorted()
        // distinct drops a rule code that repeats a built-in: keys {"N","8"} give ["", "8", "10",
        // "N"].
        return (listOf("", "8", "10") + customCodes).distinct()
    }

    /**
     * Each step returns null on failure (no file, read error, a parse that is not Parsed, employee
     * absent, bad period, cell parse failure), and init then falls back to a new entry.
     */
    private fun loadExistingEntryForEditing(revisionId: String, employeeId: String): ManualEntryUiState? {
        val file = revisionStore.jsonFile(revisionId) ?: return null
        val raw = runCatching { file.readText() }.getOrNull() ?: return null
        val document = (PreparedDataParser.parse(raw) as? PreparedDataParseResult.Parsed)?.schedule ?: return null
        val employee = document.employees.firstOrNull { it.employee_id == employeeId } ?: return null
        val period = runCatching { YearMonth.parse(document.period) }.getOrNull() ?: return null

        val cells = parseEmployeeDayCells(employee).getOrNull() ?: return null
        val overlay = overlayStore.get(revisionId, employeeId)
        val dayValues = mutableMapOf<LocalDate, String>()
        for (cell in cells) {
            // A review overlay's accepted value for that day, keyed by the date's toString form,
            // wins over the raw cell text.
            dayValues[cell.date] = overlay?.resolutions?.get(cell.date.toString())?.acceptedValue ?: cell.rawText
        }
        // The norm uses the same order: overlay first, then the document's raw text, then an empty
        // string.
        val normRawValue = overlay?.normResolution?.acceptedValue ?: document.norm?.raw_text ?: ""

        // Only these fields are set; the rest keep their defaults, and init adds the palette
        // afterward.
        return ManualEntryUiState(
            period = period,
            employeeDisplayName = employee.display_name_raw,
            normRawValue = normRawValue,
            dayValues = dayValues,
            isEditMode = true
        )
    }

    /**
     * One key per day of the month, such as 30 keys for a 30-day month; these keys are the only
     * dates onDayTapped accepts.
     */
    private fun fillAll(period: YearMonth, value: String): Map<LocalDate, String> {
        return (1..period.lengthOfMonth()).associate { day ->
            period.atDay(day) to value
        }
    }

    /**
     * Counts Monday to Friday and gives 8 hours each: a 31-day month that starts on a Monday has
     * 23 weekdays, so the norm is "184".
     */
    private fun defaultNormFor(period: YearMonth): String {
        val standardDays = (1..period.lengthOfMonth()).count { day ->
            val date = period.atDay(day)
            date.dayOfWeek != DayOfWeek.SATURDAY && date.dayOfWeek != DayOfWeek.SUNDAY
        }
        return (standardDays * 8).toString()
    }

    // The latest selectable month is the one after the current month.
    private fun maxAllowedPeriod(): YearMonth {
        // Uses clock's zone, so with the clock in month M the last selectable period is M+1.
        return YearMonth.now(clock).plusMonths(1)
    }

    /**
     * Only a forward step past maxAllowedPeriod is refused; stepping backward has no limit.
     */
    fun onPeriodStepped(deltaMonths: Long) {
        val current = _state.value
        val newPeriod = current.period.plusMonths(deltaMonths)
        if (newPeriod.isAfter(maxAllowedPeriod())) return

        // A new month gives new dates, so the old revert memory no longer applies.
        revertValues.clear()
        // Changing the month discards all painted days and any typed norm, and rebuilds both from
        // the fill value and the weekday count.
        _state.update {
            it.copy(
                period = newPeriod,
                normRawValue = defaultNormFor(newPeriod),
                dayValues = fillAll(newPeriod, it.fillAllValue),
                saveError = null
            )
        }
    }

    fun onEmployeeNameChanged(name: String) {
        _state.update { it.copy(employeeDisplayName = name, saveError = null) }
    }

    fun onNormChanged(value: String) {
        _state.update { it.copy(normRawValue = value, saveError = null) }
    }

    /**
     * Only stores the value; days change when onFillAllApplied runs or the period is stepped.
     */
    fun onFillAllValueChanged(value: String) {
        _state.update { it.copy(fillAllValue = value) }
    }

    fun onFillAllApplied() {
        // Every day is overwritten, so earlier revert values would restore values that were
        // replaced.
        revertValues.clear()
        _state.update { it.copy(dayValues = fillAll(it.period, it.fillAllValue)) }
    }

    fun onChipArmed(value: String) {
        // Arming a chip discards any half-typed free text, so only one source of armed value is
        // active.
        _state.update { it.copy(armedValue = value, freeTextInput = "") }
    }

    fun onFreeTextInputChanged(text: String) {
        _state.update { it.copy(freeTextInput = text) }
    }

    // Arms the trimmed free-text input as the paint value; any text works,
    // whether or not a rule exists for it. A blank input is ignored.
    fun onFreeTextArmed() {
        val armed = _state.value.freeTextInput.trim()
        if (armed.isEmpty()) return
        _state.update { it.copy(armedValue = armed, freeTextInput = "") }
    }

    // Paint is a toggle: tapping a day that already shows the armed value
    // restores its previous value (one level deep, see revertValues).
    // Tapping a day showing any other value paints it with the armed value.
    fun onDayTapped(date: LocalDate) {
        val current = _state.value
        // Dates missing from dayValues are ignored, which also covers taps outside the loaded
        // month.
        val currentValue = current.dayValues[date] ?: return
        // With "8" armed and a day showing "10", the first tap remembers "10" and shows "8", and a
        // second tap restores "10". A day that already showed "8" with nothing remembered stays
        // "8".
        val nextValue = if (currentValue == current.armedValue) {
            revertValues[date] ?: currentValue
        } else {
            // Overwrites any older memory for the day, which keeps the revert one level deep; the
            // entry is never removed, so a later toggle back uses it again.
            revertValues[date] = currentValue
            current.armedValue
        }
        _state.update { it.copy(dayValues = it.dayValues + (date to nextValue)) }
    }

    fun dismissSaveError() {
        _state.update { it.copy(saveError = null) }
    }

    // Only the employee name is required; blank day values are valid and
    // saved as they are.
    fun onSave() {
        // Works on a snapshot: edits made while the save runs are not included in the commit.
        val current = _state.value
        val employeeDisplayName = current.employeeDisplayName.trim()
        // The name check runs before the saving check, so a blank name shows the error even while
        // a save is running.
        if (employeeDisplayName.isEmpty()) {
            _state.update { it.copy(saveError = "Enter the employee's name before saving.") }
            return
        }
        // saving is set to true before the launch, so a second tap on save in the meantime returns
        // here and no second commit starts.
        if (current.saving) return

        _state.update { it.copy(saving = true, saveError = null) }

        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                // In edit mode keep the original entry's employee id;
                // otherwise resolve the manual-entry employee id from
                // identityStore.
                val employeeId = if (current.isEditMode && existingEmployeeId != null) {
                    existingEmployeeId
                } else {
                    resolveManualEmployeeId(identityStore.get())
                }
                val input = ManualScheduleBuilder.Input(
                    period = current.period.toString(),
                    employeeId = employeeId,
                    employeeDisplayName = employeeDisplayName,
                    normRawValue = current.normRawValue.trim(),
                    dayValues = current.dayValues
                )
                // Commit comes first; the identity and ids are recorded only after commit returns,
                // so a failed commit changes neither.
                val committed = ManualRevisionCommitter.commit(revisionStore, overlayStore, input)
                // Saved in both modes; a later new entry prefills its name from this record in
                // init.
                identityStore.set(employeeId, employeeDisplayName)
                // Stored before activation so that a confirmation asked for below can retry
                // against this same revision.
                committedRevisionId = committed.revisionId
                committedEmployeeId = employeeId

                RevisionActivator.activate(
                    revisionId = committed.revisionId,
                    employeeId = employeeId,
                    activationSource = ActivationSource.MANUALLY_ENTERED,
                    revisionStore = revisionStore,
                    overlayStore = overlayStore,
                    activeScheduleStore = activeScheduleStore,
                    dualMonthEnabled = dualMonthPreferencesStore.get().enabled,
                    clock = clock
                )
            }
            // Every branch of applyActivateResult sets saving back to false.
            applyActivateResult(result)
        }
    }

    /**
     * Needs the dropped slot stored by the RequiresConfirmationToDropNext branch together with the
     * ids from a committed save.
     */
    fun onDropNextConfirmed() {
        // Without a pending activation and a committed revision there is
        // nothing to confirm; silently ignore the call.
        val pending = _state.value.pendingThirdMonthActivation ?: return
        val revisionId = committedRevisionId ?: return
        val employeeId = committedEmployeeId ?: return

        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                // Activates while dropping the slot named in the pending record; neither the clock
                // nor the dual-month preference is passed on this path.
                RevisionActivator.activateAfterDroppingSlot(
                    revisionId = revisionId,
                    employeeId = employeeId,
                    activationSource = ActivationSource.MANUALLY_ENTERED,
                    dropRevisionId = pending.droppedRevisionId,
                    dropEmployeeId = pending.droppedEmployeeId,
                    revisionStore = revisionStore,
                    overlayStore = overlayStore,
                    activeScheduleStore = activeScheduleStore
                )
            }
            // The pending record is cleared before the result is applied, so a result that asks
            // for confirmation again sets a new one.
            _state.update { it.copy(pendingThirdMonthActivation = null) }
            applyActivateResult(result)
        }
    }

    /**
     * The committed ids stay set; pressing save again commits a further revision, because onSave
     * always calls commit.
     */
    fun onDropNextCancelled() {
        // The revision is already committed; only its activation is backed
        // out of here, nothing is rolled back.
        _state.update { it.copy(saving = false, pendingThirdMonthActivation = null) }
    }

    /**
     * Only the ids are sent; the dropped slots held in pendingPersonSwitchActivation are used by
     * the dialog alone.
     */
    fun onPersonSwitchConfirmed() {
        val revisionId = committedRevisionId ?: return
        val employeeId = committedEmployeeId ?: return

        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                RevisionActivator.activateAfterPersonSwitchConfirmed(
                    revisionId = revisionId,
                    employeeId = employeeId,
                    activationSource = ActivationSource.MANUALLY_ENTERED,
                    revisionStore = revisionStore,
                    overlayStore = overlayStore,
                    activeScheduleStore = activeScheduleStore
                )
            }
            // Cleared before the result is applied, for the same reason as in onDropNextConfirmed.
            _state.update { it.copy(pendingPersonSwitchActivation = null) }
            applyActivateResult(result)
        }
    }

    /**
     * As with the other cancels, the committed revision stays saved but not activated.
     */
    fun onPersonSwitchCancelled() {
        _state.update { it.copy(saving = false, pendingPersonSwitchActivation = null) }
    }

    fun onPastMonthActivationConfirmed() {
        val revisionId = committedRevisionId ?: return
        val employeeId = committedEmployeeId ?: return

        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                // This retry repeats the normal activation with pastMonthConfirmed set, so the
                // past-month check does not ask again.
                RevisionActivator.activate(
                    revisionId = revisionId,
                    employeeId = employeeId,
                    activationSource = ActivationSource.MANUALLY_ENTERED,
                    revisionStore = revisionStore,
                    overlayStore = overlayStore,
                    activeScheduleStore = activeScheduleStore,
                    dualMonthEnabled = dualMonthPreferencesStore.get().enabled,
                    clock = clock,
                    pastMonthConfirmed = true
                )
            }
            _state.update { it.copy(pendingPastMonthActivation = null) }
            applyActivateResult(result)
        }
    }

    fun onPastMonthActivationCancelled() {
        // Resets saving so the form can be changed and saved again.
        _state.update { it.copy(saving = false, pendingPastMonthActivation = null) }
    }

    // Shared by success and every confirmation-pending path -- the save's
    // files/identity are already committed before any of this runs, so
    // nothing here needs rolling back on any outcome.
    private suspend fun applyActivateResult(result: ActivateResult) {
        when (result) {
            is ActivateResult.Activated -> {
                // Slots that activation retired lose their effective schedule and alarm set before
                // the new active schedule is regenerated.
                for (retiredSlot in result.retiredSlots) {
                    effectiveScheduleStore.clear(retiredSlot.revisionId, retiredSlot.employeeId)
                    scheduleDataChangeTrigger.retireAlarmSet(retiredSlot.revisionId, retiredSlot.employeeId)
                }

                withContext(ioDispatcher) {
                    EffectiveScheduleRegenerator.regenerate(
                        result.activeSchedule,
                        revisionStore,
                        overlayStore,
                        effectiveScheduleStore
                    )
                    // Alarms are rebuilt with a fresh read of the rules dictionary, so they match
                    // the current rule codes.
                    scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
                    // The superseded edit is only deleted once its
                    // replacement has been activated.
                    deleteSupersededEditIfSafe()
                }
                // saved is set only on successful activation; every other outcome leaves
                // the form open.
                _state.update { it.copy(saving = false, saved = true) }
            }

            // The revision stays committed; only the error is shown and the form stays editable.
            ActivateResult.NotComplete -> {
                _state.update {
                    it.copy(
                        saving = false,
                        saveError = "Could not activate the saved schedule. It remains saved in My PDfs."
                    )
                }
            }

            is ActivateResult.RequiresConfirmationToDropNext -> _state.update {
                it.copy(
                    saving = false,
                    pendingThirdMonthActivation = ManualEntryPendingThirdMonthActivation(
                        droppedRevisionId = result.droppedRevisionId,
                        droppedEmployeeId = result.droppedEmployeeId,
                        droppedPeriod = result.droppedPeriod
                    )
                )
            }

            is ActivateResult.Blocked -> _state.update {
                it.copy(
                    saving = false,
                    saveError = "The app already tracks a newer month (${result.newerActivePeriod}). " +
                        "Deactivate it in My PDfs first, then retry activating this one."
                )
            }

            is ActivateResult.RejectedSecondSlot -> {
                val message = when (result.reason) {
                    SecondSlotRejectionReason.ACTIVE_SLOT_NOT_CURRENT_MONTH -> {
                        // Each label comes from formatPeriodLabel; the message tells which month
                        // the active slot allows.
                        val label = formatPeriodLabel(result.activePeriod)
                        "The active month ($label) isn't the current calendar month. Activate the correct " +
                            "current month first, then add next month as the second one."
                    }

                    SecondSlotRejectionReason.CANDIDATE_NOT_NEXT_MONTH -> {
                        val activeLabel = formatPeriodLabel(result.activePeriod)
                        val nextLabel = formatPeriodLabel(
                            runCatching {
                                // With active month M the offered month is M+1; if activePeriod
                                // does not parse, the raw string is used for both labels.
                                YearMonth.parse(result.activePeriod).plusMonths(1).toString()
                            }.getOrDefault(result.activePeriod)
                        )
                        "That's not next month. With $activeLabel active, only $nextLabel can be added as " +
                            "the second month."
                    }

                    SecondSlotRejectionReason.CANDIDATE_NOT_CURRENT_MONTH -> {
                        val activeLabel = formatPeriodLabel(result.activePeriod)
                        val currentMonthLabel = formatPeriodLabel(
                            runCatching {
                                // The mirror case: with M active as next month, M−1 is the only
                                // month allowed, with the same fallback when parsing fails.
                                YearMonth.parse(result.activePeriod).minusMonths(1).toString()
                            }.getOrDefault(result.activePeriod)
                        )
                        "That's not the current month. With $activeLabel already active as next month, only " +
                            "$currentMonthLabel (the current month) can be added as the second month."
                    }
                }
                _state.update { it.copy(saving = false, saveError = message) }
            }

            is ActivateResult.RequiresConfirmationPastMonth ->
                _state.update {
                    // Holds the rejected period for the prompt; onPastMonthActivationConfirmed
                    // retries with pastMonthConfirmed set.
                    it.copy(
                        saving = false,
                        pendingPastMonthActivation = ManualEntryPendingPastMonthActivation(result.period)
                    )
                }

            is ActivateResult.RequiresConfirmationPersonSwitch ->
                _state.update {
                    // Holds the slots that a switch would drop so the prompt can list them.
                    it.copy(
                        saving = false,
                        pendingPersonSwitchActivation = ManualEntryPendingPersonSwitchActivation(result.droppedSlots)
                    )
                }
        }
    }

    // Deletes the revision that was being edited, once its replacement has
    // been activated, and retires the alarm set of the slot it returns.
    // When the entry could not be loaded, nothing was edited and the original is kept.
    private fun deleteSupersededEditIfSafe() {
        // Edit mode is read from state: a failed load leaves isEditMode unset, so nothing is
        // deleted.
        val originalId = existingRevisionId?.takeIf { _state.value.isEditMode } ?: return
        // An original that is still used by an active schedule is kept.
        if (activeScheduleStore.getAll().any { it.revisionId == originalId }) return
        // The deleter clears the revision's stored data across the stores passed in and returns
        // the slot it retired, if there was one.
        val retiredSlot = RevisionDeleter.delete(
            revisionId = originalId,
            revisionStore = revisionStore,
            overlayStore = overlayStore,
            activeScheduleStore = activeScheduleStore,
            effectiveScheduleStore = effectiveScheduleStore
        )
        // Alarms are retired only when the deleter returns a slot; a null result leaves alarms as
        // they are.
        if (retiredSlot != null) {
            scheduleDataChangeTrigger.retireAlarmSet(
                revisionId = retiredSlot.revisionId,
                employeeId = retiredSlot.employeeId
            )
        }
    }
}
