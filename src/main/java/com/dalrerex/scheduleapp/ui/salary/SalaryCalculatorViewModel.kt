/*
 * Drives the salary calculator screen for one employee's active schedule. It loads the approved
 * schedule, puts effective-schedule cell values onto its days, turns derived hour counts and saved
 * presets into text fields, and republishes recomputed Main and Secondary results after every
 * edit. All screen state sits in one StateFlow, and every setter, the reset and the mode switch do
 * nothing unless that state is Loaded. refresh runs from init and caches the schedule, effective
 * days and rules dictionary that the reset reuses. Preset edits are written straight to
 * SalaryPreferencesStore, while hour edits live only in the UI state.
 */
package com.dalrerex.scheduleapp.ui.salary

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.dalrerex.scheduleapp.data.holidays.PublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.salary.SalaryPreferencesStore
import androidx.lifecycle.ViewModel
import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoadResult
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoader
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.salary.MainModeInputs
import com.dalrerex.scheduleapp.domain.salary.MainModeResult
import com.dalrerex.scheduleapp.domain.salary.NightMultiplierMode
import com.dalrerex.scheduleapp.domain.salary.SalaryRateConstants
import com.dalrerex.scheduleapp.domain.salary.SecondaryModeInputs
import com.dalrerex.scheduleapp.domain.salary.SecondaryModeReferenceHours
import com.dalrerex.scheduleapp.domain.salary.computeSecondaryModeReferenceHours
import com.dalrerex.scheduleapp.domain.salary.computeDayOfRestHours
import com.dalrerex.scheduleapp.domain.salary.computeHolidayHours
import com.dalrerex.scheduleapp.domain.salary.computeMainModeResult
import com.dalrerex.scheduleapp.domain.salary.computeNightHours
import com.dalrerex.scheduleapp.domain.salary.computeNormHours
import com.dalrerex.scheduleapp.domain.salary.computeSecondaryModeResult
import com.dalrerex.scheduleapp.domain.salary.multiplier
import com.dalrerex.scheduleapp.domain.salary.SalaryPreferences
import com.dalrerex.scheduleapp.domain.summary.computeWorkingHours
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Accepts a comma as decimal separator; anything unparsable counts as zero.
fun parseOrZero(text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

// Whole numbers are shown without a fractional part.
fun formatNumber(value: Double): String {
    // toLong truncates toward zero, so the comparison only holds for whole values: 40.0 becomes
    // "40", while 7.5 (whole 7) falls through to "7.5". Values outside the Long range or very
    // small fractions also fall through, and toString may then give exponent notation such as
    // "1.0E20".
    val whole = value.toLong()
    return if (value == whole.toDouble()) whole.toString() else value.toString()
}

/**
 * Builds a factory with a single initializer that passes the schedule ids and all stores unchanged
 * to the ViewModel constructor.
 */
fun salaryCalculatorViewModelFactory(
    revisionId: String,
    employeeId: String,
    activeScheduleStore: ActiveScheduleStore,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    publicHolidaysStore: PublicHolidaysStore,
    salaryPreferencesStore: SalaryPreferencesStore,
): ViewModelProvider.Factory = viewModelFactory {
    initializer {
        SalaryCalculatorViewModel(
            revisionId = revisionId,
            employeeId = employeeId,
            activeScheduleStore = activeScheduleStore,
            revisionStore = revisionStore,
            overlayStore = overlayStore,
            effectiveScheduleStore = effectiveScheduleStore,
            rulesDictionaryStore = rulesDictionaryStore,
            publicHolidaysStore = publicHolidaysStore,
            salaryPreferencesStore = salaryPreferencesStore,
        )
    }
}

/**
 * ViewModel for the Salary Calculator of one active schedule (`revisionId` +
 * `employeeId`). If the schedule is no longer active, or its data cannot be
 * read or rebuilt, the calculator is "unavailable".
 *
 * Main Mode's default hours are computed from the *effective* schedule days;
 * rates, multipliers, bonuses, withdrawals and deduction rates come from
 * [SalaryPreferencesStore] and are written back to it as they are edited.
 * Schedule hours are never persisted.
 */
class SalaryCalculatorViewModel(
    private val revisionId: String,
    private val employeeId: String,
    private val activeScheduleStore: ActiveScheduleStore,
    private val revisionStore: LocalRevisionStore,
    private val overlayStore: ReviewOverlayStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val rulesDictionaryStore: RulesDictionaryStore,
    private val publicHolidaysStore: PublicHolidaysStore,
    private val salaryPreferencesStore: SalaryPreferencesStore,
) : ViewModel() {
    /**
     * Loading is only the starting value: init calls refresh directly, and refresh launches no
     * coroutine, so the state is Loaded or Unavailable once the constructor returns normally.
     */
    private val _uiState = MutableStateFlow<SalaryCalculatorUiState>(SalaryCalculatorUiState.Loading)
    val uiState: StateFlow<SalaryCalculatorUiState> = _uiState.asStateFlow()

    // Cached by [refresh] so [onResetToComputedDefaults] can rebuild the
    // defaults without reloading the schedule.
    private var schedule: ApprovedSelectedEmployeeSchedule? = null
    /**
     * The schedule's days with acceptedValue replaced by the effective cell values. This and the
     * dictionary below keep their initial values until a refresh gets past every failure check.
     */
    private var effectiveDays: List<ApprovedDayCell> = emptyList()
    private var dictionary: RulesDictionary = RulesDictionary()

    init {
        refresh()
    }

    /**
     * Re-loads the schedule (rebuilding its local effective-schedule cache on a
     * miss) and rebuilds the default state from it, starting in Main Mode.
     */
    fun refresh() {
        val active = activeScheduleStore.get(revisionId, employeeId)
        // Each failure branch sets Unavailable and returns before the cached fields are written.
        // Values from an earlier successful refresh therefore stay in memory but cannot be
        // reached, because the reset and all setters require Loaded.
        if (active == null) {
            _uiState.value =
                SalaryCalculatorUiState.Unavailable("This schedule is no longer active.")
            return
        }
        // Any result other than Loaded, whatever its subtype, is treated as unreadable data.
        val loadResult = ApprovedScheduleLoader.load(active, revisionStore, overlayStore)
        if (loadResult !is ApprovedScheduleLoadResult.Loaded) {
            _uiState.value =
                SalaryCalculatorUiState.Unavailable("This schedule's data could not be read.")
            return
        }
        val loadedSchedule = loadResult.schedule

        // Effective-schedule cache: rebuild it on a miss.
        var effective = effectiveScheduleStore.get(revisionId, employeeId)
        if (effective == null) {
            // The return value of regenerate is not used. Success is judged only by reading the
            // store again below, because regenerate is expected to write into
            // effectiveScheduleStore.
            EffectiveScheduleRegenerator.regenerate(
                activeSchedule = active,
                revisionStore = revisionStore,
                overlayStore = overlayStore,
                effectiveScheduleStore = effectiveScheduleStore,
            )
            effective = effectiveScheduleStore.get(revisionId, employeeId)
            if (effective == null) {
                _uiState.value =
                    SalaryCalculatorUiState.Unavailable("This schedule's local edit state could not be rebuilt.")
                return
            }
        }

        // The cache is written only after all three sources have succeeded, so schedule and
        // effectiveDays always come from the same load.
        schedule = loadedSchedule
        // The day count and order are kept. A day is matched to its effective cell by the date's
        // string form; a day with no cell keeps its approved acceptedValue unchanged.
        effectiveDays = loadedSchedule.days.map { day ->
            val key = day.date.toString()
            // return@map returns only from this lambda, passing the original day through.
            val cell = effective.days[key] ?: return@map day
            day.copy(acceptedValue = cell.effectiveValue)
        }
        // The dictionary is read again on each refresh and then reused as-is by the reset.
        dictionary = rulesDictionaryStore.get()

        // The order matters here: the Secondary fields are copied from the Main defaults, so those
        // must be built first.
        val mainFields = buildDefaultMainFields(loadedSchedule, effectiveDays, dictionary)
        val secondaryFields = buildDefaultSecondaryFields(mainFields)

        val period = period(loadedSchedule)
        // If the period string does not parse, the reference hours fall back to a value built from
        // 0.0 and true, and no per-day reference is computed.
        val refHours = period?.let {
            computeSecondaryModeReferenceHours(it, effectiveDays, dictionary)
        } ?: SecondaryModeReferenceHours(0.0, true)

        // Every successful refresh starts in MAIN mode and drops any edits still held in the UI
        // state. The period is stored as the raw string, not the parsed YearMonth.
        _uiState.value = SalaryCalculatorUiState.Loaded(
            employeeDisplayName = loadedSchedule.employeeDisplayName,
            period = loadedSchedule.period,
            mode = SalaryCalculatorMode.MAIN,
            mainFields = mainFields,
            mainResult = computeMainResult(mainFields),
            secondaryFields = secondaryFields,
            secondaryReferenceHours = refHours,
            secondaryResult = computeSecondaryResult(mainFields, secondaryFields, refHours),
        )
    }

    /**
     * YearMonth.parse accepts only the ISO year-month form. runCatching turns any other string, or
     * any exception, into null, so callers must handle a missing period.
     */
    private fun period(schedule: ApprovedSelectedEmployeeSchedule): YearMonth? =
        runCatching { YearMonth.parse(schedule.period) }.getOrNull()

    /**
     * Computes Main Mode defaults from the effective days' hour breakdown and
     * the saved salary presets.
     */
    private fun buildDefaultMainFields(
        schedule: ApprovedSelectedEmployeeSchedule,
        effectiveDays: List<ApprovedDayCell>,
        dictionary: RulesDictionary,
    ): MainModeFieldsUiState {
        // Holidays are read again on every build, so a reset picks up changes to the holidays
        // store without a refresh.
        val holidays = publicHolidaysStore.get().dates()
        val period = period(schedule)
        // Swaps in the effective days so that computeWorkingHours counts the edited cell values
        // and not the approved ones.
        val scheduleForDefaults = schedule.copy(days = effectiveDays)

        val totalHours = computeWorkingHours(scheduleForDefaults, dictionary).totalHours
        // Without a parseable period the norm falls back to 0.0, so overtime defaults to all
        // worked hours, or to the day-of-rest hours if those are larger. Example: 180 total, 168
        // norm and 16 day-of-rest hours give max(12, 16) = 16.
        val normHours = period?.let { computeNormHours(it, holidays, effectiveDays) } ?: 0.0
        // Overtime defaults to the hours above the norm, but at least the
        // day-of-rest hours.
        val overtimeHours = maxOf(
            totalHours - normHours,
            computeDayOfRestHours(effectiveDays, dictionary),
        )
        // Night and holiday hours come from the same effective days; holiday hours also depend on
        // the holiday dates read above.
        val nightHours = computeNightHours(effectiveDays, dictionary)
        val holidayHours = computeHolidayHours(effectiveDays, dictionary, holidays)

        // Presets are read at build time. A reset therefore restores the last persisted rates,
        // which already include any edits made earlier. Only the tax-free minimum goes back to its
        // constant default, because it is never saved.
        val prefs = salaryPreferencesStore.get()
        return MainModeFieldsUiState(
            hourlyRateText = formatNumber(prefs.hourlyRateEurPerHour),
            workedHoursText = formatNumber(totalHours),
            normHoursText = formatNumber(normHours),
            overtimeHoursText = formatNumber(overtimeHours),
            nightHoursText = formatNumber(nightHours),
            holidayHoursText = formatNumber(holidayHours),
            nightMultiplierMode = prefs.nightMultiplierMode,
            overtimeMultiplierText = formatNumber(prefs.overtimeMultiplier),
            holidayMultiplierText = formatNumber(prefs.holidayMultiplier),
            bonusesText = formatNumber(prefs.bonuses),
            withdrawalsText = formatNumber(prefs.withdrawals),
            pensionRatePercent = prefs.pensionIIRatePercent,
            taxFreeMinimumText = formatNumber(SalaryRateConstants.DEFAULT_TAX_FREE_MINIMUM_EUR),
            overtimePayoutEnabled = prefs.overtimePayoutEnabled,
            incomeTaxRateText = formatNumber(prefs.incomeTaxRatePercent),
            unemploymentInsuranceRateText =
                formatNumber(prefs.unemploymentInsuranceRatePercent),
        )
    }

    /**
     * The Secondary hours are copied once as text. Later edits to Main's worked hours do not flow
     * into this field.
     */
    private fun buildDefaultSecondaryFields(mainFields: MainModeFieldsUiState): SecondaryModeFieldsUiState =
        // Seed from Main Mode's worked hours default.
        SecondaryModeFieldsUiState(hoursText = mainFields.workedHoursText)

    /**
     * Re-seeds the *currently loaded* calculator's fields from the cached
     * schedule data and the saved presets, discarding manual edits to the
     * fields. The selected mode and reference hours are kept.
     */
    fun onResetToComputedDefaults() {
        // Both guards must pass. A Loaded state only comes from a refresh that also set schedule,
        // so in practice the second guard is a fallback. The reference hours are not recomputed
        // here.
        val state = _uiState.value as? SalaryCalculatorUiState.Loaded ?: return
        val loadedSchedule = schedule ?: return
        val mainFields = buildDefaultMainFields(loadedSchedule, effectiveDays, dictionary)
        val secondaryFields = buildDefaultSecondaryFields(mainFields)
        // copy keeps the mode, display name, period and reference hours, and replaces only the
        // fields and the two results.
        _uiState.value = state.copy(
            mainFields = mainFields,
            mainResult = computeMainResult(mainFields),
            secondaryFields = secondaryFields,
            secondaryResult = computeSecondaryResult(mainFields, secondaryFields, state.secondaryReferenceHours),
        )
    }

    /**
     * No recomputation is needed, because both results are already kept current by every field
     * update.
     */
    fun onModeChanged(mode: SalaryCalculatorMode) {
        val state = _uiState.value as? SalaryCalculatorUiState.Loaded ?: return
        _uiState.value = state.copy(mode = mode)
    }

    // --- Main Mode field setters ---

    fun onHourlyRateChanged(text: String) {
        // The UI field keeps the exact text typed, but the stored value is parsed: "12,5" is saved
        // as 12.5, and "abc" is saved as 0.0 while the field still shows "abc".
        updateMainFields { it.copy(hourlyRateText = text) }
        // Rate presets are persisted; schedule hours are not.
        persistPreferences { it.copy(hourlyRateEurPerHour = parseOrZero(text)) }
    }

    /**
     * Hour setters only change the UI state and recompute the results; nothing is persisted, so a
     * refresh or reset brings back the computed values.
     */
    fun onWorkedHoursChanged(text: String) =
        updateMainFields { it.copy(workedHoursText = text) }

    fun onNormHoursChanged(text: String) =
        updateMainFields { it.copy(normHoursText = text) }

    fun onOvertimeHoursChanged(text: String) =
        updateMainFields { it.copy(overtimeHoursText = text) }

    fun onNightHoursChanged(text: String) =
        updateMainFields { it.copy(nightHoursText = text) }

    fun onHolidayHoursChanged(text: String) =
        updateMainFields { it.copy(holidayHoursText = text) }

    /**
     * The mode is stored as the enum value itself; its numeric multiplier is resolved only when
     * the result is computed.
     */
    fun onNightMultiplierModeChanged(mode: NightMultiplierMode) {
        updateMainFields { it.copy(nightMultiplierMode = mode) }
        persistPreferences { it.copy(nightMultiplierMode = mode) }
    }

    /**
     * The same pattern applies to each text preset below: the field is updated with the raw text,
     * then the parsed number is persisted.
     */
    fun onOvertimeMultiplierChanged(text: String) {
        updateMainFields { it.copy(overtimeMultiplierText = text) }
        persistPreferences { it.copy(overtimeMultiplier = parseOrZero(text)) }
    }

    fun onHolidayMultiplierChanged(text: String) {
        updateMainFields { it.copy(holidayMultiplierText = text) }
        persistPreferences { it.copy(holidayMultiplier = parseOrZero(text)) }
    }

    fun onBonusesChanged(text: String) {
        updateMainFields { it.copy(bonusesText = text) }
        persistPreferences { it.copy(bonuses = parseOrZero(text)) }
    }

    fun onWithdrawalsChanged(text: String) {
        updateMainFields { it.copy(withdrawalsText = text) }
        persistPreferences { it.copy(withdrawals = parseOrZero(text)) }
    }

    /**
     * The pension rate is an integer percent and is stored without parsing.
     */
    fun onPensionRateChanged(percent: Int) {
        updateMainFields { it.copy(pensionRatePercent = percent) }
        persistPreferences { it.copy(pensionIIRatePercent = percent) }
    }

    // The tax-free minimum is not persisted.
    fun onTaxFreeMinimumChanged(text: String) =
        updateMainFields { it.copy(taxFreeMinimumText = text) }

    /**
     * Toggling this changes which hour fields feed the Main result; see computeMainResult.
     */
    fun onOvertimePayoutEnabledChanged(enabled: Boolean) {
        updateMainFields { it.copy(overtimePayoutEnabled = enabled) }
        persistPreferences { it.copy(overtimePayoutEnabled = enabled) }
    }

    fun onIncomeTaxRateChanged(text: String) {
        updateMainFields { it.copy(incomeTaxRateText = text) }
        // The rate is persisted as a percent, for example 20 for 20 %. It is divided by 100 only
        // when the result is computed.
        persistPreferences { it.copy(incomeTaxRatePercent = parseOrZero(text)) }
    }

    fun onUnemploymentInsuranceRateChanged(text: String) {
        updateMainFields { it.copy(unemploymentInsuranceRateText = text) }
        persistPreferences { it.copy(unemploymentInsuranceRatePercent = parseOrZero(text)) }
    }

    // --- Secondary Mode field setter ---

    fun onSecondaryHoursChanged(text: String) =
        updateSecondaryFields { it.copy(hoursText = text) }

    /**
     * Both results are recomputed because the Secondary result also reads the hourly rate, bonuses
     * and withdrawals from the Main fields. The call does nothing unless the state is Loaded.
     */
    private fun updateMainFields(transform: (MainModeFieldsUiState) -> MainModeFieldsUiState) {
        val state = _uiState.value as? SalaryCalculatorUiState.Loaded ?: return
        val newFields = transform(state.mainFields)
        _uiState.value = state.copy(
            mainFields = newFields,
            mainResult = computeMainResult(newFields),
            secondaryResult = computeSecondaryResult(newFields, state.secondaryFields, state.secondaryReferenceHours),
        )
    }

    /**
     * Only the Secondary result is recomputed, because the Main result does not read any Secondary
     * field.
     */
    private fun updateSecondaryFields(transform: (SecondaryModeFieldsUiState) -> SecondaryModeFieldsUiState) {
        val state = _uiState.value as? SalaryCalculatorUiState.Loaded ?: return
        val newFields = transform(state.secondaryFields)
        _uiState.value = state.copy(
            secondaryFields = newFields,
            secondaryResult = computeSecondaryResult(state.mainFields, newFields, state.secondaryReferenceHours),
        )
    }

    /** Applies [transform] to the saved presets and stores the result. */
    private fun persistPreferences(transform: (SalaryPreferences) -> SalaryPreferences) {
        // The current presets are read from the store each time, so only the field changed by
        // transform differs from what was stored before.
        salaryPreferencesStore.set(transform(salaryPreferencesStore.get()))
    }

    /**
     * Percent fields become fractions here, so "23" becomes 0.23, while the pension rate passes
     * through as an integer percent. Example with worked 180, norm 168 and overtime 16: with
     * payout enabled the inputs are 180 and 16; with it disabled they are 168 and 0.
     */
    private fun computeMainResult(fields: MainModeFieldsUiState): MainModeResult = computeMainModeResult(
        MainModeInputs(
            // With overtime payout enabled, worked hours and the overtime
            // bucket are paid; otherwise only the norm hours, without overtime.
            workedHours = if (fields.overtimePayoutEnabled) {
                parseOrZero(fields.workedHoursText)
            } else {
                parseOrZero(fields.normHoursText)
            },
            overtimeHours = if (fields.overtimePayoutEnabled) {
                parseOrZero(fields.overtimeHoursText)
            } else {
                0.0
            },
            // Holiday hours count regardless of overtimePayoutEnabled.
            holidayHours = parseOrZero(fields.holidayHoursText),
            nightHours = parseOrZero(fields.nightHoursText),
            hourlyRate = parseOrZero(fields.hourlyRateText),
            overtimeMultiplier = parseOrZero(fields.overtimeMultiplierText),
            holidayMultiplier = parseOrZero(fields.holidayMultiplierText),
            nightMultiplier = fields.nightMultiplierMode.multiplier(),
            bonuses = parseOrZero(fields.bonusesText),
            withdrawals = parseOrZero(fields.withdrawalsText),
            pensionRatePercent = fields.pensionRatePercent,
            taxFreeMinimum = parseOrZero(fields.taxFreeMinimumText),
            incomeTaxRate = parseOrZero(fields.incomeTaxRateText) / 100.0,
            unemploymentInsuranceRate = parseOrZero(fields.unemploymentInsuranceRateText) / 100.0,
        )
    )

    private fun computeSecondaryResult(
        mainFields: MainModeFieldsUiState,
        secondaryFields: SecondaryModeFieldsUiState,
        referenceHours: SecondaryModeReferenceHours,
    ): SecondaryModeResult {
        // The rate is parsed once and used for the month result and for both pay estimates.
        val hourlyRate = parseOrZero(mainFields.hourlyRateText)
        val coreResult = computeSecondaryModeResult(
            SecondaryModeInputs(
                hours = parseOrZero(secondaryFields.hoursText),
                hourlyRate = hourlyRate,
                bonuses = parseOrZero(mainFields.bonusesText),
                withdrawals = parseOrZero(mainFields.withdrawalsText),
            )
        )
        // The daily and weekly figures use only the reference hours and the rate; bonuses and
        // withdrawals affect only monthResult. Example: averageDayHours 8 at a rate of 12.5 gives
        // a dailyPay of 100.0.
        return SecondaryModeResult(
            monthResult = coreResult,
            dailyPay = referenceHours.averageDayHours * hourlyRate,
            weeklyPay = referenceHours.averageWeekHours * hourlyRate,
        )
    }
}
