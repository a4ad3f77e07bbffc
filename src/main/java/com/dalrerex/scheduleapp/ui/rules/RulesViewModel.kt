/*
 * Holds the rules screen state and applies the user's edits to it. A view model reads the rules
 * dictionary, numeric time overrides, fallback anchors, public holidays and network settings from
 * their stores into one RulesUiState, exposed as a read-only StateFlow. Each edit builds a new
 * value, writes it to its store, then replaces only that field in the state. Dictionary edits and
 * numeric time overrides then call regenerate, which passes the updated dictionary to the schedule
 * change trigger. Holiday and network edits do not call it.
 */
package com.dalrerex.scheduleapp.ui.rules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.holidays.PublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.holidays.PublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.withEntryAdded
import com.dalrerex.scheduleapp.domain.holidays.withEntryRemoved
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RuleValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.domain.rules.withExactRule
import com.dalrerex.scheduleapp.domain.rules.withExactTimeOverride
import com.dalrerex.scheduleapp.domain.rules.withLinkedTimeOverride
import com.dalrerex.scheduleapp.domain.rules.withOverride
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Builds a factory whose single initializer passes the seven stores and the trigger unchanged into
 * the view model constructor.
 */
fun rulesViewModelFactory(
    store: RulesDictionaryStore,
    numericTimeOverridesStore: NumericTimeOverridesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    publicHolidaysStore: PublicHolidaysStore,
    networkSettingsStore: ToolboxNetworkSettingsStore
): ViewModelProvider.Factory = viewModelFactory {
    initializer {
        RulesViewModel(
            store = store,
            numericTimeOverridesStore = numericTimeOverridesStore,
            shiftTypeAnchorStore = shiftTypeAnchorStore,
            effectiveScheduleStore = effectiveScheduleStore,
            scheduleDataChangeTrigger = scheduleDataChangeTrigger,
            publicHolidaysStore = publicHolidaysStore,
            networkSettingsStore = networkSettingsStore
        )
    }
}

class RulesViewModel(
    private val store: RulesDictionaryStore,
    private val numericTimeOverridesStore: NumericTimeOverridesStore,
    private val shiftTypeAnchorStore: ShiftTypeAnchorStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    private val publicHolidaysStore: PublicHolidaysStore,
    private val networkSettingsStore: ToolboxNetworkSettingsStore
) : ViewModel() {

    /**
     * Filled by buildState during construction, so every store is read synchronously when the view
     * model is created; the card flags start at RulesUiState's defaults.
     */
    private val _uiState = MutableStateFlow(buildState())
    val uiState: StateFlow<RulesUiState> = _uiState.asStateFlow()

    private fun buildState() = RulesUiState(
        dictionary = store.get(),
        numericOverrides = numericTimeOverridesStore.get(),
        fallbackAnchors = shiftTypeAnchorStore.get(),
        holidays = publicHolidaysStore.get(),
        networkSettings = networkSettingsStore.get()
    )

    /** Re-reads all stores, keeping the current card expansion state. */
    fun refresh() {
        // buildState returns default card flags, so copying the current ones back keeps open cards
        // from collapsing when the stores are re-read.
        val current = _uiState.value
        _uiState.value = buildState().copy(
            numericCodesCardExpanded = current.numericCodesCardExpanded,
            needsInputCardExpanded = current.needsInputCardExpanded,
            codesCardExpanded = current.codesCardExpanded,
            linkedCodesCardExpanded = current.linkedCodesCardExpanded,
            systemRulesCardExpanded = current.systemRulesCardExpanded,
            holidaysCardExpanded = current.holidaysCardExpanded,
            networkCardExpanded = current.networkCardExpanded
        )
    }

    /**
     * Each toggle flips one expansion flag and leaves the other fields untouched; nothing is
     * written to a store.
     */
    fun onToggleNumericCodesCard() {
        _uiState.value = _uiState.value.copy(numericCodesCardExpanded = !_uiState.value.numericCodesCardExpanded)
    }

    fun onToggleNeedsInputCard() {
        _uiState.value = _uiState.value.copy(needsInputCardExpanded = !_uiState.value.needsInputCardExpanded)
    }

    fun onToggleCodesCard() {
        _uiState.value = _uiState.value.copy(codesCardExpanded = !_uiState.value.codesCardExpanded)
    }

    fun onToggleLinkedCodesCard() {
        _uiState.value = _uiState.value.copy(linkedCodesCardExpanded = !_uiState.value.linkedCodesCardExpanded)
    }

    fun onToggleSystemRulesCard() {
        _uiState.value = _uiState.value.copy(systemRulesCardExpanded = !_uiState.value.systemRulesCardExpanded)
    }

    fun onToggleHolidaysCard() {
        _uiState.value = _uiState.value.copy(holidaysCardExpanded = !_uiState.value.holidaysCardExpanded)
    }

    fun onToggleNetworkCard() {
        _uiState.value = _uiState.value.copy(networkCardExpanded = !_uiState.value.networkCardExpanded)
    }

    fun setNetworkSettings(requiredSsid: String, requiredUrl: String) {
        val settings = ToolboxNetworkSettings(requiredSsid, requiredUrl)
        // The store is written before the state changes, so the screen shows only settings that
        // were already saved.
        networkSettingsStore.set(settings)
        _uiState.value = _uiState.value.copy(networkSettings = settings)
    }

    fun addHoliday(date: LocalDate, label: String) {
        // Starts from the holidays in memory, not from the store, so changes made to the store
        // elsewhere are lost here unless refresh ran first.
        persistHolidays(_uiState.value.holidays.withEntryAdded(date, label))
    }

    fun removeHoliday(date: String) {
        persistHolidays(_uiState.value.holidays.withEntryRemoved(date))
    }

    fun resetHolidaysToDefault() {
        // The view adopts the set the store returns, so it matches the reset data exactly.
        val defaultSet = publicHolidaysStore.resetToDefault()
        _uiState.value = _uiState.value.copy(holidays = defaultSet)
    }

    private fun persistHolidays(holidays: PublicHolidays) {
        // Unlike dictionary edits, holiday changes do not trigger schedule regeneration.
        publicHolidaysStore.set(holidays)
        _uiState.value = _uiState.value.copy(holidays = holidays)
    }

    fun setExactRule(code: String, value: RuleValue, shiftType: ShiftType?) {
        persist(_uiState.value.dictionary.withExactRule(code, value, shiftType))
    }

    fun convertLinkedToIndependent(code: String) {
        val dict = _uiState.value.dictionary
        // Only linked aliases can be converted; exact rules and unknown codes return without any
        // change.
        val stored = dict.rules[code] as? StoredRule.LinkedAlias ?: return
        // Captures the alias's current effective value so it can be frozen as an override. For
        // example, if the alias resolves to Hours(8) with some shift type, the override becomes
        // RuleValue.Hours(8) with that same shift type. Off becomes Off with no shift type, and
        // Undefined saves nothing.
        val resolved = resolveCode(code, dict)
        val (value, shiftType) = when (resolved) {
            is ResolvedValue.Hours -> RuleValue.Hours(resolved.hours) to resolved.shiftType
            ResolvedValue.Off -> RuleValue.Off to null
            ResolvedValue.Undefined -> return
        }
        // The entry stays a LinkedAlias with the override set. The map's plus replaces the
        // existing entry for this code.
        persist(dict.copy(rules = dict.rules + (code to stored.copy(override = value, shiftTypeOverride = shiftType))))
    }

    fun setLinkedOverride(code: String, value: RuleValue, shiftType: ShiftType?) {
        val dict = _uiState.value.dictionary
        val stored = dict.rules[code] as? StoredRule.LinkedAlias ?: return
        // An Off value never carries a shift type, whatever the caller passed.
        val effectiveShiftType = if (value is RuleValue.Off) null else shiftType
        persist(dict.copy(rules = dict.rules + (code to stored.copy(override = value, shiftTypeOverride = effectiveShiftType))))
    }

    fun resetToLinked(code: String) {
        val dict = _uiState.value.dictionary
        val stored = dict.rules[code] as? StoredRule.LinkedAlias ?: return
        // Clearing both overrides makes the code resolve through its link again.
        persist(dict.copy(rules = dict.rules + (code to stored.copy(override = null, shiftTypeOverride = null))))
    }

    fun setTimeOverride(code: String, start: String, end: String) {
        val dict = _uiState.value.dictionary
        val stored = dict.rules[code]
        // Time overrides are stored differently for exact rules and linked aliases; an unknown
        // code returns without saving or regenerating.
        val updated = when (stored) {
            is StoredRule.Exact       -> dict.withExactTimeOverride(code, start, end)
            is StoredRule.LinkedAlias -> dict.withLinkedTimeOverride(code, start, end)
            null                      -> return
        }
        persist(updated)
    }

    fun setNumericTimeOverride(code: String, start: String, end: String) {
        // Numeric overrides live in their own store, outside the dictionary, yet still trigger
        // regeneration afterwards.
        val updated = _uiState.value.numericOverrides.withOverride(code, start, end)
        numericTimeOverridesStore.set(updated)
        _uiState.value = _uiState.value.copy(numericOverrides = updated)
        regenerate()
    }

    private fun persist(dictionary: RulesDictionary) {
        // The order is store, then state, then regenerate. regenerate reads the dictionary from
        // the state, so updating the state before calling it is what lets the new dictionary reach
        // the trigger.
        store.set(dictionary)
        _uiState.value = _uiState.value.copy(dictionary = dictionary)
        regenerate()
    }

    private fun regenerate() {
        // Passes only the dictionary held in the current state; the other fields in the state are
        // not passed.
        scheduleDataChangeTrigger.regenerate(_uiState.value.dictionary)
    }
}
