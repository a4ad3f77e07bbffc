/*
 * Holds the Summary screen's state. Each refresh finds the stored active schedule that covers the
 * current month and a later one for the next-month block, merges each with its stored effective
 * (locally edited) days, and publishes the result through state. The dual-month preference is read
 * from and written to its store, then copied into dualMonthGateState after every write and at the
 * start of each refresh. A correction in either block first records a correcting date in the
 * state. It then builds an updated effective schedule, passes it to a helper on ioDispatcher and
 * rebuilds that block's summary, hours and dictionary. The two remembered active schedules are the
 * records the reset actions clear before refreshing.
 */
package com.dalrerex.scheduleapp.ui.summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.holidays.PublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleCoverageResolver
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoadResult
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoader
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.revision.CoveragePlan
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.notCoveredFallbackNotice
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.withCodesSeen
import com.dalrerex.scheduleapp.domain.rules.withUndefinedCodesAdded
import com.dalrerex.scheduleapp.domain.summary.ScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.WorkingHoursResult
import com.dalrerex.scheduleapp.domain.summary.buildScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.computeWorkingHours
import com.dalrerex.scheduleapp.domain.summary.findSeenNumericCodes
import com.dalrerex.scheduleapp.domain.summary.findUndefinedCodes
import java.time.Clock
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the Summary screen: the current month's schedule, an optional next-month block, and
 * the local-only correction flow for both blocks.
 *
 * [clock] defaults to `Clock.systemDefaultZone()`; it decides which month counts as current.
 */
class SummaryViewModel(
    internal val activeScheduleStore: ActiveScheduleStore,
    internal val revisionStore: LocalRevisionStore,
    internal val overlayStore: ReviewOverlayStore,
    internal val rulesDictionaryStore: RulesDictionaryStore,
    private val numericTimeOverridesStore: NumericTimeOverridesStore,
    internal val effectiveScheduleStore: EffectiveScheduleStore,
    internal val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    internal val dualMonthPreferencesStore: DualMonthPreferencesStore,
    internal val publicHolidaysStore: PublicHolidaysStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {

    // The schedules behind the current block and the next block; used as reset targets.
    private var currentActiveSchedule: ActiveSchedule? = null
    /**
     * Set by refresh to the earliest later stored record or, when the month is uncovered, to the
     * future-only fallback. It is null when there is none, which turns onNextResetAllEdits into a
     * no-op.
     */
    private var nextActiveSchedule: ActiveSchedule? = null

    /**
     * Starts at Loading and is only ever replaced as a whole. The correction handlers act only
     * while it is Loaded: they read the current value and write a copy.
     */
    private val _state = MutableStateFlow<SummaryUiState>(SummaryUiState.Loading)
    internal val state: StateFlow<SummaryUiState> = _state.asStateFlow()

    /**
     * Read whenever a summary or block is built, so a change to it shows only after the next
     * rebuild. It starts empty.
     */
    internal var cachedHolidayDates: Set<LocalDate> = emptySet()

    /**
     * Dual-month settings state, rebuilt from the store on each refresh so a pending fallback
     * notice shows up on the next screen entry.
     */
    private val _dualMonthGateState = MutableStateFlow(buildDualMonthGateState())
    internal val dualMonthGateState: StateFlow<DualMonthGateUiState> = _dualMonthGateState.asStateFlow()

    init {
        // Loading starts as soon as the view model is built. refresh also rebuilds the gate state,
        // so the preferences store is read twice during construction.
        refresh()
    }

    /**
     * The dialog shows only while dual-month is off and the prompt has never been shown:
     * enabled=false and promptShown=false give dialogVisible=true. Once either flag is true, it
     * stays hidden.
     */
    private fun buildDualMonthGateState(): DualMonthGateUiState {
        val prefs = dualMonthPreferencesStore.get()
        return DualMonthGateUiState(
            enabled = prefs.enabled,
            dialogVisible = !prefs.enabled && !prefs.promptShown,
            pendingFallbackNotice = prefs.pendingFallbackNotice,
        )
    }

    /**
     * Clearing the stored notice, not just the UI copy, keeps it from coming back on the next
     * refresh.
     */
    fun onFallbackNoticeAcknowledged() {
        val prefs = dualMonthPreferencesStore.get()
        dualMonthPreferencesStore.set(prefs.copy(pendingFallbackNotice = null))
        _dualMonthGateState.value = buildDualMonthGateState()
    }

    fun onDualMonthEnableConfirmed() {
        val prefs = dualMonthPreferencesStore.get()
        // Returning early when already enabled avoids a second store write and a second widget
        // refresh.
        if (prefs.enabled) return
        // Only flips the preference; the widget refresh is the only other output.
        dualMonthPreferencesStore.set(prefs.copy(enabled = true, promptShown = true))
        _dualMonthGateState.value = buildDualMonthGateState()
        scheduleDataChangeTrigger.refreshWidgetsOnly()
    }

    fun onDualMonthDeclined() {
        val prefs = dualMonthPreferencesStore.get()
        // Declining only marks the prompt as shown and leaves enabled false, which hides the
        // dialog. A repeat call does nothing.
        if (prefs.promptShown) return
        dualMonthPreferencesStore.set(prefs.copy(promptShown = true))
        _dualMonthGateState.value = buildDualMonthGateState()
    }

    /**
     * Settings row's "Show Next Month" switch. Switching it on only takes effect once the
     * prompt has been shown; switching it off always disables dual-month.
     */
    fun onDualMonthSwitchToggled(checked: Boolean) {
        val prefs = dualMonthPreferencesStore.get()
        if (checked) {
            // Before the prompt has been shown, the switch cannot enable dual-month, and no state
            // is republished.
            if (!prefs.promptShown) return
            // Delegating makes the switch path set enabled, set promptShown and refresh the
            // widgets exactly as the dialog's confirm path does.
            onDualMonthEnableConfirmed()
        } else {
            // Only flips 'enabled', then refreshes the widgets.
            dualMonthPreferencesStore.set(prefs.copy(enabled = false))
            _dualMonthGateState.value = buildDualMonthGateState()
            scheduleDataChangeTrigger.refreshWidgetsOnly()
        }
    }

    /**
     * Loads the current active schedule and, if one exists, the next block. A failure to load
     * the current schedule becomes [SummaryUiState.Unavailable]; a failure to load the next
     * block only degrades that block.
     */
    fun refresh() {
        // Rebuilt synchronously before the launch, so a notice stored since the last entry shows
        // without waiting for the load.
        _dualMonthGateState.value = buildDualMonthGateState()
        // refresh never sets Loading, so during a reload the previous state stays visible until
        // one of the assignments below.
        viewModelScope.launch {
            val allActive = withContext(ioDispatcher) { refreshAllActive() }
            // Read from the injected clock, so the current month follows that clock's zone.
            val today = YearMonth.now(clock)
            val dualEnabled = withContext(ioDispatcher) { isDualMonthEnabled() }
            // Covered carries the record for the current month. NotCovered may carry a
            // remainingFuture record that is used only as a preview.
            val plan = ActiveScheduleCoverageResolver.resolve(allActive, today)
            val covering = (plan as? CoveragePlan.Covered)?.covering
                // With dual-month off, the single active record is shown even when it does not
                // cover the current month.
                ?: if (!dualEnabled) allActive.singleOrNull() else null
            // Set before any early return, so onResetAllEdits targets the record behind the
            // current block. It is null whenever the fallback path runs.
            currentActiveSchedule = covering
            if (covering == null) {
                nextActiveSchedule = null
                // Only with dual-month on is an uncovered month shown with a future-only preview.
                val fallback = (plan as? CoveragePlan.NotCovered)?.remainingFuture?.takeIf { dualEnabled }
                // With no fallback, nextActiveSchedule was already cleared above, so both reset
                // actions become no-ops.
                if (fallback == null) {
                    _state.value = SummaryUiState.NoActiveSchedule
                    return@launch
                }
                // The fallback becomes the next-block record, so onNextResetAllEdits can clear its
                // edits while currentActiveSchedule stays null.
                nextActiveSchedule = fallback
                val notice = notCoveredFallbackNotice(today, fallback)
                val next = withContext(ioDispatcher) { refreshRemainingState(fallback) }
                // FutureOnlyScheduled is not Loaded, so none of the current or next correction
                // handlers act while it is shown.
                _state.value = SummaryUiState.FutureOnlyScheduled(notice = notice, next = next)
                return@launch
            }
            // Another stored record whose month lies after the current one.
            val nextStored = allActive.filter { sibling ->
                if (sibling.revisionId == covering.revisionId && sibling.employeeId == covering.employeeId) {
                    return@filter false
                }
                val siblingPeriod = runCatching { YearMonth.parse(sibling.period) }.getOrNull()
                siblingPeriod != null && siblingPeriod > today
            }.minByOrNull { it.period }
            nextActiveSchedule = nextStored
            val result = withContext(ioDispatcher) {
                loadApprovedResult(covering)
            }
            // Only a Loaded result reaches refreshCurrentState. Every other outcome goes through
            // unavailableMessage, which is why that function's Loaded branch throws.
            val loadedState = if (result is ApprovedScheduleLoadResult.Loaded) {
                withContext(ioDispatcher) {
                    refreshCurrentState(covering, result)
                }
            } else {
                SummaryUiState.Unavailable(unavailableMessage(result))
            }
            // A non-Loaded result, including a failed rebuild, ends here without loading the next
            // block, even though nextActiveSchedule may already be set.
            if (loadedState !is SummaryUiState.Loaded) {
                _state.value = loadedState
                return@launch
            }
            // Having no later record gives NotScheduled, not a failure state.
            val nextState = if (nextStored == null) {
                NextMonthUiState.NotScheduled
            } else {
                withContext(ioDispatcher) { refreshNextState(nextStored) }
            }
            // The next block is attached by copy after the current block is finished, so the
            // current block never depends on the next block's load.
            _state.value = loadedState.copy(next = nextState)
        }
    }

    /**
     * The Loaded branch calls error and throws IllegalStateException, so callers must pass only
     * failure results.
     */
    private fun unavailableMessage(result: ApprovedScheduleLoadResult): String =
        when (result) {
            is ApprovedScheduleLoadResult.Loaded ->
                error("Loaded is handled separately, never reaches here")
            is ApprovedScheduleLoadResult.RevisionNotStored ->
                "The activated revision is no longer stored on this device."
            is ApprovedScheduleLoadResult.ReadError ->
                "The activated schedule's data could not be read: ${result.reason}"
            is ApprovedScheduleLoadResult.EmployeeNotFound ->
                "The activated employee could not be found in the stored revision."
            is ApprovedScheduleLoadResult.IncompleteResolution ->
                result.reason
        }

    /**
     * Builds the current-month [SummaryUiState.Loaded] from [confirmedSchedule] and its stored
     * effective state, regenerating that state first if none is stored.
     */
    internal fun buildLoadedState(
        active: ActiveSchedule,
        confirmedSchedule: ApprovedSelectedEmployeeSchedule,
    ): SummaryUiState {
        // The stored effective state is used when present. On a miss it is regenerated from the
        // revision and overlay and read back. If the read-back is still null, the block becomes
        // Unavailable instead of falling back to the confirmed values.
        var effective = effectiveScheduleStore.get(active.revisionId, active.employeeId)
        if (effective == null) {
            EffectiveScheduleRegenerator.regenerate(active, revisionStore, overlayStore, effectiveScheduleStore)
            effective = effectiveScheduleStore.get(active.revisionId, active.employeeId)
                ?: return SummaryUiState.Unavailable(
                    "This schedule's local edit state could not be rebuilt.",
                )
            // The change trigger fires only on the regenerate path, after the store already holds
            // the new state, and it gets the dictionary as stored at that moment.
            scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
        }
        return buildLoadedUiState(confirmedSchedule, effective, loadVocabulary(active.revisionId))
    }

    /**
     * A missing file, a read failure or a Malformed parse each yield an empty list. The block
     * still loads, just with no vocabulary values to pick from.
     */
    private fun loadVocabulary(revisionId: String): List<String> {
        val file = revisionStore.jsonFile(revisionId) ?: return emptyList()
        val json = runCatching { file.readText() }.getOrNull() ?: return emptyList()
        return when (val parsed = PreparedDataParser.parse(json)) {
            is PreparedDataParseResult.Parsed ->
                // The stored revision's own vocabulary list.
                parsed.schedule.observed_value_vocabulary.map { it.raw_text }
            is PreparedDataParseResult.Malformed -> emptyList()
        }
    }

    /**
     * Every block-specific field a [SummaryUiState.Loaded]/[NextMonthBlock] derives from the
     * confirmed schedule and its effective state.
     */
    private data class MonthBlockData(
        val effectiveDays: List<ApprovedDayCell>,
        val editedDates: Set<LocalDate>,
        val summary: ScheduleSummary,
        val workingHours: WorkingHoursResult,
        val dictionary: RulesDictionary,
    )

    private fun computeBlockData(
        confirmedSchedule: ApprovedSelectedEmployeeSchedule,
        effective: EffectiveSchedule,
    ): MonthBlockData {
        /**
         * Each confirmed day takes the effective value stored under its ISO date key. If that key
         * has an effectiveValue X, the day shows X as acceptedValue; with no entry or no value,
         * the confirmed cell is kept. Effective entries with no matching confirmed day are
         * ignored.
         */
        val effectiveDays = confirmedSchedule.days.map { day ->
            val effectiveValue = effective.days[day.date.toString()]?.effectiveValue ?: return@map day
            day.copy(acceptedValue = effectiveValue)
        }
        val displayedSchedule = confirmedSchedule.copy(days = effectiveDays)
        /**
         * Only entries flagged edited count. An entry whose date string does not parse is dropped
         * rather than failing the block.
         */
        val editedDates = effective.days.values
            .filter { it.edited }
            .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
            .toSet()
        /**
         * The dictionary is derived from the displayed effective days, so codes entered through
         * corrections are registered too. The same dictionary feeds both the summary and the
         * working hours.
         */
        val dictionary = currentDictionary(displayedSchedule)
        return MonthBlockData(
            effectiveDays = effectiveDays,
            editedDates = editedDates,
            summary = buildScheduleSummary(displayedSchedule, dictionary, cachedHolidayDates),
            workingHours = computeWorkingHours(displayedSchedule, dictionary),
            dictionary = dictionary,
        )
    }

    /**
     * The correction fields default to cleared, so every rebuild, including the one after an edit,
     * ends the correction in progress.
     */
    private fun buildLoadedUiState(
        confirmedSchedule: ApprovedSelectedEmployeeSchedule,
        effective: EffectiveSchedule,
        vocabulary: List<String>,
        correctingDate: LocalDate? = null,
        correctionFreeText: String = "",
    ): SummaryUiState.Loaded {
        val block = computeBlockData(confirmedSchedule, effective)
        return SummaryUiState.Loaded(
            schedule = confirmedSchedule,
            effectiveDays = block.effectiveDays,
            editedDates = block.editedDates,
            effectiveSchedule = effective,
            vocabulary = vocabulary,
            summary = block.summary,
            workingHours = block.workingHours,
            dictionary = block.dictionary,
            correctingDate = correctingDate,
            correctionFreeText = correctionFreeText,
            holidayDates = cachedHolidayDates,
        )
    }

    /**
     * Loads and builds the next block's [NextMonthUiState]; a load failure becomes an
     * "unavailable" state for this block only.
     */
    internal fun buildNextBlock(active: ActiveSchedule): NextMonthUiState =
        when (val result = ApprovedScheduleLoader.load(active, revisionStore, overlayStore)) {
            is ApprovedScheduleLoadResult.Loaded -> buildNextLoadedBlock(active, result.schedule)
            else -> NextMonthUiState.Unavailable(unavailableMessage(result))
        }

    /**
     * Mirrors [buildLoadedState] for the next block.
     */
    private fun buildNextLoadedBlock(
        active: ActiveSchedule,
        confirmedSchedule: ApprovedSelectedEmployeeSchedule,
    ): NextMonthUiState {
        // Uses the same miss, regenerate, read-back order as buildLoadedState, but a failed
        // rebuild marks only this block unavailable.
        var effective = effectiveScheduleStore.get(active.revisionId, active.employeeId)
        if (effective == null) {
            EffectiveScheduleRegenerator.regenerate(active, revisionStore, overlayStore, effectiveScheduleStore)
            effective = effectiveScheduleStore.get(active.revisionId, active.employeeId)
                ?: return NextMonthUiState.Unavailable(
                    "This schedule's local edit state could not be rebuilt.",
                )
            scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
        }
        val vocabulary = loadVocabulary(active.revisionId)
        return NextMonthUiState.Available(
            buildNextBlockContent(confirmedSchedule, effective, vocabulary),
        )
    }

    /**
     * The correction fields default to cleared here as well, so a next-block edit also ends its
     * correction.
     */
    private fun buildNextBlockContent(
        confirmedSchedule: ApprovedSelectedEmployeeSchedule,
        effective: EffectiveSchedule,
        vocabulary: List<String>,
        correctingDate: LocalDate? = null,
        correctionFreeText: String = "",
    ): NextMonthBlock {
        val block = computeBlockData(confirmedSchedule, effective)
        return NextMonthBlock(
            schedule = confirmedSchedule,
            effectiveDays = block.effectiveDays,
            editedDates = block.editedDates,
            effectiveSchedule = effective,
            vocabulary = vocabulary,
            summary = block.summary,
            workingHours = block.workingHours,
            dictionary = block.dictionary,
            correctingDate = correctingDate,
            correctionFreeText = correctionFreeText,
            holidayDates = cachedHolidayDates,
        )
    }

    /**
     * Loads the current [RulesDictionary] and adds any undefined codes found in [schedule],
     * and records the numeric codes seen; each store is written only when something changed.
     */
    private fun currentDictionary(schedule: ApprovedSelectedEmployeeSchedule): RulesDictionary {
        // The stores are written only when withUndefinedCodesAdded or withCodesSeen returns a new
        // instance. The identity checks below rely on an unchanged result being the same instance.
        val current = rulesDictionaryStore.get()
        val withUndefined = current.withUndefinedCodesAdded(findUndefinedCodes(schedule, current))
        if (withUndefined !== current) rulesDictionaryStore.set(withUndefined)

        val currentOverrides = numericTimeOverridesStore.get()
        val withSeenCodes = currentOverrides.withCodesSeen(findSeenNumericCodes(schedule))
        if (withSeenCodes !== currentOverrides) numericTimeOverridesStore.set(withSeenCodes)

        // Only the rules dictionary is returned. The numeric overrides are only recorded.
        return withUndefined
    }

    fun onDayTapped(date: LocalDate) {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        // Opening a correction resets the draft text, so a draft typed for another day does not
        // carry over.
        _state.value = current.copy(correctingDate = date, correctionFreeText = "")
    }

    fun onDismissCorrection() {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        _state.value = current.copy(correctingDate = null, correctionFreeText = "")
    }

    fun onFreeTextChanged(text: String) {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        _state.value = current.copy(correctionFreeText = text)
    }

    fun onUseConfirmedValue() {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        val date = current.correctingDate ?: return
        // A null value means revert the day to its confirmed value.
        applyEdit(current, date, newValue = null)
    }

    fun onSelectVocabularyValue(value: String) {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        val date = current.correctingDate ?: return
        applyEdit(current, date, newValue = value)
    }

    fun onSubmitFreeText() {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        val date = current.correctingDate ?: return
        // The draft is trimmed and uppercased with Locale.ROOT, so " ab " becomes "AB". A blank
        // draft is ignored and the correction stays open.
        val draft = current.correctionFreeText.trim().uppercase(Locale.ROOT)
        if (draft.isEmpty()) return
        applyEdit(current, date, newValue = draft)
    }

    private fun applyEdit(
        current: SummaryUiState.Loaded,
        date: LocalDate,
        newValue: String?,
    ) {
        // Uses the same ISO date key form that computeBlockData looks up. A date with no entry
        // does nothing.
        val dateKey = date.toString()
        val existing = current.effectiveSchedule.days[dateKey] ?: return
        // edited is recomputed from the resulting value. Choosing the confirmed value again clears
        // the flag: confirmed "D" with "D" picked gives edited=false.
        val resolvedValue = newValue ?: existing.confirmedValue
        val updatedEntry = existing.copy(
            effectiveValue = resolvedValue,
            edited = resolvedValue != existing.confirmedValue,
        )
        // A new map is built with the one entry replaced. The current state stays untouched until
        // the rebuild below finishes.
        val updatedEffective = current.effectiveSchedule.copy(
            days = current.effectiveSchedule.days + (dateKey to updatedEntry),
        )
        // Persist first, then rebuild the visible state, keeping whatever next block is shown now.
        viewModelScope.launch {
            // The state is built on ioDispatcher too, as it reads and may write the dictionary
            // and overrides stores.
            val loaded = withContext(ioDispatcher) {
                applyEdit(updatedEffective)
                buildLoadedUiState(
                    confirmedSchedule = current.schedule,
                    effective = updatedEffective,
                    vocabulary = current.vocabulary,
                )
            }
            // The next block is taken from the state as it is when the rebuild finishes, so a
            // next-block change made in the meantime is kept. If the state is no longer Loaded,
            // the block captured at the start is used.
            val currentNext = _state.value.let { it as? SummaryUiState.Loaded }?.next
                ?: current.next
            _state.value = loaded.copy(next = currentNext)
        }
    }

    fun onResetAllEdits() {
        viewModelScope.launch {
            // With no covering record, nothing is cleared and no refresh runs.
            val active = currentActiveSchedule ?: return@launch
            withContext(ioDispatcher) {
                effectiveScheduleStore.clear(active.revisionId, active.employeeId)
            }
            // With the stored state cleared, the reload goes through the regenerate path in
            // buildLoadedState, rebuilding from the revision and overlay without the local edits.
            refresh()
        }
    }

    // --- Next-month block (in-app correction) ---------------------------------------------
    //
    // Mirrors the current block's correction surface against the next block's own
    // [NextMonthBlock] sub-state. When no next block is available these are no-ops.

    fun onNextDayTapped(date: LocalDate) {
        // updateNextBlock does nothing unless the state is Loaded and its next block is Available.
        updateNextBlock { it.copy(correctingDate = date, correctionFreeText = "") }
    }

    fun onNextDismissCorrection() {
        updateNextBlock { it.copy(correctingDate = null, correctionFreeText = "") }
    }

    fun onNextFreeTextChanged(text: String) {
        updateNextBlock { it.copy(correctionFreeText = text) }
    }

    fun onNextUseConfirmedValue() {
        // Returns early when no Available next block exists or no correction is open.
        val date = availableNextBlock()?.correctingDate ?: return
        applyNextEdit(date, newValue = null)
    }

    fun onNextSelectVocabularyValue(value: String) {
        val date = availableNextBlock()?.correctingDate ?: return
        applyNextEdit(date, newValue = value)
    }

    fun onNextSubmitFreeText() {
        val block = availableNextBlock() ?: return
        val date = block.correctingDate ?: return
        // Uses the same normalization as the current block: trimmed, uppercased with Locale.ROOT,
        // and ignored when blank.
        val draft = block.correctionFreeText.trim().uppercase(Locale.ROOT)
        if (draft.isEmpty()) return
        applyNextEdit(date, newValue = draft)
    }

    /**
     * Clears the next block's edits, then reloads the screen.
     */
    fun onNextResetAllEdits() {
        viewModelScope.launch {
            // refresh also sets nextActiveSchedule for a future-only fallback, so this can clear
            // edits while FutureOnlyScheduled is shown.
            val active = nextActiveSchedule ?: return@launch
            withContext(ioDispatcher) {
                effectiveScheduleStore.clear(active.revisionId, active.employeeId)
            }
            refresh()
        }
    }

    /**
     * Only an Available next block inside a Loaded state counts. NotScheduled, Unavailable and
     * every other screen state give null.
     */
    private fun availableNextBlock(): NextMonthBlock? =
        ((_state.value as? SummaryUiState.Loaded)?.next as? NextMonthUiState.Available)?.block

    private fun updateNextBlock(transform: (NextMonthBlock) -> NextMonthBlock) {
        val current = _state.value as? SummaryUiState.Loaded ?: return
        val available = current.next as? NextMonthUiState.Available ?: return
        // The transformed block is wrapped in a new Available, and the current-month fields stay
        // as they were.
        _state.value = current.copy(next = NextMonthUiState.Available(transform(available.block)))
    }

    /**
     * Mirrors [applyEdit] for the next block: the result only replaces the next block's own
     * sub-state.
     */
    private fun applyNextEdit(
        date: LocalDate,
        newValue: String?,
    ) {
        // The block is read at call time, and the rebuilt block comes from this captured
        // snapshot's schedule and vocabulary.
        val block = availableNextBlock() ?: return
        val dateKey = date.toString()
        val existing = block.effectiveSchedule.days[dateKey] ?: return
        // As in the current block, a null value reverts to the confirmed value, and edited is true
        // only when the result differs from it.
        val resolvedValue = newValue ?: existing.confirmedValue
        val updatedEntry = existing.copy(
            effectiveValue = resolvedValue,
            edited = resolvedValue != existing.confirmedValue,
        )
        val updatedEffective = block.effectiveSchedule.copy(
            days = block.effectiveSchedule.days + (dateKey to updatedEntry),
        )
        viewModelScope.launch {
            // Built on ioDispatcher too, as it reads and may write the dictionary and overrides
            // stores.
            val next = withContext(ioDispatcher) {
                applyNextEdit(updatedEffective)
                buildNextBlockContent(
                    confirmedSchedule = block.schedule,
                    effective = updatedEffective,
                    vocabulary = block.vocabulary,
                )
            }
            // If the state is no longer Loaded, the rebuilt block is dropped. Otherwise it
            // replaces whatever next block is shown at that point.
            val current = _state.value as? SummaryUiState.Loaded ?: return@launch
            _state.value = current.copy(next = NextMonthUiState.Available(next))
        }
    }
}
