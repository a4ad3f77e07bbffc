/*
 * Shows a salary estimate for one employee in one schedule revision and sends every edit back to
 * the view model. SalaryCalculatorRoute builds file-backed stores under the app's files directory
 * and a keyed SalaryCalculatorViewModel. SalaryCalculatorScreen collects its uiState and draws a
 * loading spinner, an error message or the loaded form. In the loaded form, a two-button segmented
 * row switches between MainModeSection and SecondaryModeSection, which render numeric fields from
 * the state and a ResultCard of formatted results. Text fields are controlled, so nothing changes
 * on screen until the view model publishes new state; the payslip-info dialog is local UI state
 * owned by the screen.
 */
package com.dalrerex.scheduleapp.ui.salary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.salary.FileSalaryPreferencesStore
import com.dalrerex.scheduleapp.domain.salary.NightMultiplierMode
import com.dalrerex.scheduleapp.domain.salary.SalaryRateConstants
import com.dalrerex.scheduleapp.domain.salary.multiplier
import java.io.File

// ============================================================================
// SalaryCalculatorScreen
//
// Salary estimate for one active schedule: Main Mode (hours from the month,
// rates, deductions) and Secondary Mode (hours x rate, plus day/week values).
// ============================================================================

/** Content colour of the result cards (text and the payslip-info icon). */
val ResultCardInk = Color(0xFF1B3A2B)

// Light green card behind [ResultCardInk], fixed so the ink stays readable in either theme.
private val ResultCardContainer = Color(0xFFDDF2E4)

/**
 * Route entry point: builds the local stores and the [SalaryCalculatorViewModel]
 * for one revision/employee pair, then shows [SalaryCalculatorScreen].
 */
@Composable
fun SalaryCalculatorRoute(
    documentId: String,
    employeeId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the application context's filesDir is used; every store file below sits directly under
    // it.
    val applicationContext = LocalContext.current.applicationContext
    val filesDir = applicationContext.filesDir
    // Keying by revision and employee, for example "r1/e7", gives each pair its own ViewModel in
    // the owner's store. The factory runs only when no ViewModel exists under that key, so
    // returning to the same pair reuses the existing one and its state. The factory is remembered
    // per pair so that recomposition does not rebuild the stores.
    val viewModel: SalaryCalculatorViewModel = viewModel(
        key = "$documentId/$employeeId",
        factory = remember(documentId, employeeId) {
            // One revision store instance is passed to both the view model factory and the public
            // holidays store, so both work with the same store object.
            val revisionStore = FileRevisionStore(File(filesDir, "revision_store"))
            salaryCalculatorViewModelFactory(
                revisionId = documentId,
                employeeId = employeeId,
                activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
                revisionStore = revisionStore,
                overlayStore = FileReviewOverlayStore(File(filesDir, "review_overlay")),
                effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
                rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
                publicHolidaysStore = FilePublicHolidaysStore(File(filesDir, "public_holidays.json"), revisionStore),
                salaryPreferencesStore = FileSalaryPreferencesStore(File(filesDir, "salary_preferences.json")),
            )
        },
    )
    SalaryCalculatorScreen(viewModel = viewModel, onBack = onBack, modifier = modifier)
}

@Composable
fun SalaryCalculatorScreen(
    viewModel: SalaryCalculatorViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state
    // when it comes back.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the dialog open across configuration changes such as rotation. The
    // flag is set only from the main section's info icon and cleared on dismiss or OK.
    var showPayslipInfo by rememberSaveable { mutableStateOf(false) }
    // The padding comes after verticalScroll, so the 16 dp inset scrolls with the content instead
    // of staying fixed around the viewport.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.salary_calculator_title), style = MaterialTheme.typography.titleLarge)
        // The Back button is drawn outside the state switch, so it appears in Loading and
        // Unavailable as well as Loaded.
        OutlinedButton(onClick = onBack) {
            Text(stringResource(R.string.salary_calculator_back))
        }
        // The delegated uiState is copied into a local so the is-checks below can smart-cast it to
        // Loaded or Unavailable.
        when (val state = uiState) {
            SalaryCalculatorUiState.Loading -> CircularProgressIndicator()
            is SalaryCalculatorUiState.Unavailable -> Text(
                state.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            is SalaryCalculatorUiState.Loaded -> {
                Text(
                    "${state.employeeDisplayName} · ${state.period}",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Selection is derived from state.mode, so a tap changes the highlight only after
                // the view model publishes the new mode.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // itemShape with index 0 of 2 rounds only the start corners, and index 1 below
                    // rounds the end ones, so the two buttons read as one control.
                    SegmentedButton(
                        selected = state.mode == SalaryCalculatorMode.MAIN,
                        onClick = { viewModel.onModeChanged(SalaryCalculatorMode.MAIN) },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                        icon = SalaryCalculatorLabels.mainModeIcon,
                    ) {
                        Text(stringResource(R.string.salary_calculator_mode_main))
                    }
                    SegmentedButton(
                        selected = state.mode == SalaryCalculatorMode.SECONDARY,
                        onClick = { viewModel.onModeChanged(SalaryCalculatorMode.SECONDARY) },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                        icon = SalaryCalculatorLabels.secondaryModeIcon,
                    ) {
                        Text(stringResource(R.string.salary_calculator_mode_secondary))
                    }
                }
                // Only one section is composed at a time. When the mode switches, the other
                // section leaves composition and everything it remembered, including its handler
                // instances, is dropped.
                when (state.mode) {
                    SalaryCalculatorMode.MAIN -> MainModeSection(
                        state = state,
                        viewModel = viewModel,
                        onShowPayslipInfo = { showPayslipInfo = true },
                    )
                    SalaryCalculatorMode.SECONDARY -> SecondaryModeSection(state = state, viewModel = viewModel)
                }
            }
        }
    }
    // The dialog sits outside the Column, so it shows whenever the flag is set, even if the state
    // has gone back to Loading or Unavailable.
    if (showPayslipInfo) {
        AlertDialog(
            onDismissRequest = { showPayslipInfo = false },
            confirmButton = {
                TextButton(
                    onClick = { showPayslipInfo = false },
                    content = SalaryCalculatorLabels.payslipInfoOkButtonText,
                )
            },
            title = SalaryCalculatorLabels.payslipInfoTitle,
            text = { Text(stringResource(R.string.salary_payslip_info_text)) },
        )
    }
}

@Composable
private fun MainModeSection(
    state: SalaryCalculatorUiState.Loaded,
    viewModel: SalaryCalculatorViewModel,
    onShowPayslipInfo: () -> Unit,
) {
    // Every input reads its text from state.mainFields and writes through a handler or a view
    // model method. Each field therefore shows whatever text the view model last stored, not the
    // raw keystrokes.
    val fields = state.mainFields
    // Each handler is created once per view model and reused across recompositions, so the value
    // passed to NumberField keeps the same identity; a different view model gets fresh handlers.
    val onHourlyRate = remember(viewModel) { MainHourlyRateHandler(viewModel) }
    val onNightMode = remember(viewModel) { MainNightMultiplierModeHandler(viewModel) }
    val onOvertimeMultiplier = remember(viewModel) { MainOvertimeMultiplierHandler(viewModel) }
    val onHolidayMultiplier = remember(viewModel) { MainHolidayMultiplierHandler(viewModel) }
    val onBonuses = remember(viewModel) { MainBonusesHandler(viewModel) }
    val onWithdrawals = remember(viewModel) { MainWithdrawalsHandler(viewModel) }
    val onPensionRate = remember(viewModel) { MainPensionRateHandler(viewModel) }
    val onTaxFreeMinimum = remember(viewModel) { MainTaxFreeMinimumHandler(viewModel) }
    val onOvertimePayout = remember(viewModel) { MainOvertimePayoutEnabledHandler(viewModel) }
    val onIncomeTaxRate = remember(viewModel) { MainIncomeTaxRateHandler(viewModel) }
    val onUnemploymentRate = remember(viewModel) { MainUnemploymentInsuranceRateHandler(viewModel) }
    val onReset = remember(viewModel) { MainResetHandler(viewModel) }

    NumberField(R.string.salary_hourly_rate, fields.hourlyRateText, onHourlyRate)
    // The hour fields use bound method references on the view model instead of remembered
    // handlers.
    NumberField(R.string.salary_worked_hours, fields.workedHoursText, viewModel::onWorkedHoursChanged)
    NumberField(R.string.salary_norm_hours, fields.normHoursText, viewModel::onNormHoursChanged)
    NumberField(R.string.salary_overtime_hours, fields.overtimeHoursText, viewModel::onOvertimeHoursChanged)
    NumberField(R.string.salary_night_hours, fields.nightHoursText, viewModel::onNightHoursChanged)
    NumberField(R.string.salary_holiday_hours, fields.holidayHoursText, viewModel::onHolidayHoursChanged)

    Text(stringResource(R.string.salary_night_multiplier), style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per NightMultiplierMode entry, in declaration order, and the label
        // joins the entry name with its multiplier as formatted by formatNumber.
        NightMultiplierMode.entries.forEach { mode ->
            FilterChip(
                selected = fields.nightMultiplierMode == mode,
                onClick = { onNightMode(mode) },
                label = { Text("${mode.name} ×${formatNumber(mode.multiplier())}") },
            )
        }
    }
    NumberField(R.string.salary_overtime_multiplier, fields.overtimeMultiplierText, onOvertimeMultiplier)
    NumberField(R.string.salary_holiday_multiplier, fields.holidayMultiplierText, onHolidayMultiplier)
    NumberField(R.string.salary_bonuses, fields.bonusesText, onBonuses)
    NumberField(R.string.salary_withdrawals, fields.withdrawalsText, onWithdrawals)

    Text(stringResource(R.string.salary_pension_rate), style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips come from the fixed PENSION_II_RATE_OPTIONS_PERCENT list, and a chip is selected
        // when its value equals fields.pensionRatePercent; a value of 2 would read "2 %". If the
        // stored rate matches no option, no chip is highlighted.
        SalaryRateConstants.PENSION_II_RATE_OPTIONS_PERCENT.forEach { percent ->
            FilterChip(
                selected = fields.pensionRatePercent == percent,
                onClick = { onPensionRate(percent) },
                label = { Text("$percent %") },
            )
        }
    }
    NumberField(R.string.salary_tax_free_minimum, fields.taxFreeMinimumText, onTaxFreeMinimum)
    // The label takes all spare width via weight(1f), which pushes the switch to the row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.salary_overtime_payout), modifier = Modifier.weight(1f))
        Switch(checked = fields.overtimePayoutEnabled, onCheckedChange = onOvertimePayout)
    }
    NumberField(R.string.salary_income_tax_rate, fields.incomeTaxRateText, onIncomeTaxRate)
    NumberField(R.string.salary_unemployment_rate, fields.unemploymentInsuranceRateText, onUnemploymentRate)

    // The card shows seven lines, each pairing a label with a value from formatMoney, which uses
    // the default locale and no grouping, so 1234.5 becomes "1234.50 €". The info icon in the
    // title row opens the payslip dialog through onShowPayslipInfo.
    val result = state.mainResult
    ResultCard(
        title = stringResource(R.string.salary_main_result_title),
        action = {
            IconButton(
                onClick = onShowPayslipInfo,
                content = SalaryCalculatorLabels.payslipInfoIcon,
            )
        },
        lines = listOf(
            stringResource(R.string.salary_result_gross) to formatMoney(result.grossPay),
            stringResource(R.string.salary_result_pension) to formatMoney(result.pensionContribution),
            stringResource(R.string.salary_result_unemployment) to formatMoney(result.unemploymentContribution),
            stringResource(R.string.salary_result_taxable) to formatMoney(result.approxTaxableAboveMinimum),
            stringResource(R.string.salary_result_income_tax) to formatMoney(result.estimatedIncomeTax),
            stringResource(R.string.salary_result_take_home) to formatMoney(result.estimatedMonthlyTakeHome),
            stringResource(R.string.salary_result_final_net) to formatMoney(result.estimatedFinalNet),
        ),
    )
    OutlinedButton(
        onClick = onReset,
        content = SalaryCalculatorLabels.mainResetButtonText,
    )
}

@Composable
private fun SecondaryModeSection(
    state: SalaryCalculatorUiState.Loaded,
    viewModel: SalaryCalculatorViewModel,
) {
    // This section has its own handlers, but its hourly rate, bonus and withdrawal fields display
    // text from state.mainFields, so those three fields show the same values as in main mode. Only
    // the hours field reads from secondaryFields.
    val onHourlyRate = remember(viewModel) { SecondaryHourlyRateHandler(viewModel) }
    val onHours = remember(viewModel) { SecondaryHoursHandler(viewModel) }
    val onBonuses = remember(viewModel) { SecondaryBonusesHandler(viewModel) }
    val onWithdrawals = remember(viewModel) { SecondaryWithdrawalsHandler(viewModel) }
    val onReset = remember(viewModel) { SecondaryResetHandler(viewModel) }

    NumberField(R.string.salary_hourly_rate, state.mainFields.hourlyRateText, onHourlyRate)
    NumberField(R.string.salary_secondary_hours, state.secondaryFields.hoursText, onHours)
    NumberField(R.string.salary_bonuses, state.mainFields.bonusesText, onBonuses)
    NumberField(R.string.salary_withdrawals, state.mainFields.withdrawalsText, onWithdrawals)

    val result = state.secondaryResult
    val reference = state.secondaryReferenceHours
    // The average-week-hours line uses "%.2f" with the default locale, so 37.5 shows as 37.50 or
    // 37,50. The note line appears only when reference.isPartialWeekFallback is true.
    ResultCard(
        title = stringResource(R.string.salary_secondary_result_title),
        action = null,
        lines = listOf(
            stringResource(R.string.salary_result_month) to formatMoney(result.monthResult),
            stringResource(R.string.salary_result_day) to formatMoney(result.dailyPay),
            stringResource(R.string.salary_result_week) to formatMoney(result.weeklyPay),
            stringResource(R.string.salary_result_average_week_hours) to "%.2f".format(reference.averageWeekHours),
        ),
        note = if (reference.isPartialWeekFallback) stringResource(R.string.salary_partial_week_fallback) else null,
    )
    OutlinedButton(
        onClick = onReset,
        content = SalaryCalculatorLabels.secondaryResetButtonText,
    )
}

@Composable
private fun NumberField(labelRes: Int, value: String, onValueChange: (String) -> Unit) {
    // The field always shows value, and each edit goes to onValueChange, so typed text appears
    // only once the caller feeds it back. The Decimal keyboard type only picks the on-screen
    // keyboard; it does not filter typed or pasted characters.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(labelRes)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ResultCard(
    title: String,
    action: (@Composable () -> Unit)?,
    lines: List<Pair<String, String>>,
    note: String? = null,
) {
    // contentColor sets the default colour for Text inside the card, which is why the lines below
    // pass no colour of their own.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = ResultCardContainer, contentColor = ResultCardInk),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title takes all spare width, so a non-null action sits at the end of the row. A
            // null action draws nothing, and the title fills the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                action?.invoke()
            }
            // Each pair becomes one row with the label on the left and the value at the end. An
            // empty list leaves only the title and the optional note.
            lines.forEach { (label, value) ->
                Row {
                    Text(label, modifier = Modifier.weight(1f))
                    Text(value)
                }
            }
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

// Amounts in euros, two decimals.
private fun formatMoney(value: Double): String = "%.2f €".format(value)
