/*
 * Builds the Schedule tab from a SummaryViewModel whose stores all live as files under the app's
 * files directory, then draws whichever SummaryUiState it emits. Both the Loaded and
 * FutureOnlyScheduled states draw months through MonthBlock, which joins MonthGrid with the
 * correction panel, the hour totals and the copyable day lists. The active month sends its
 * callbacks to the view model's on... handlers and the next month to the matching onNext...
 * handlers, so an edit in one block never reaches the other. The dual-month switch, the prompt and
 * the fallback notice read a separate gate state rather than the main state.
 */
package com.dalrerex.scheduleapp.ui.summary

import android.content.ClipData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.ScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.WorkingHoursResult
import com.dalrerex.scheduleapp.domain.summary.formatDaySpaceList
import com.dalrerex.scheduleapp.domain.summary.formatOvertimeDisplay
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import com.dalrerex.scheduleapp.domain.summary.formatWorkingHours
import com.dalrerex.scheduleapp.ui.common.DayCorrectionPanel
import com.dalrerex.scheduleapp.ui.common.DualMonthFallbackNoticeDialog
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * The Schedule tab: the active month as a coloured grid with its hours, local day corrections,
 * and (once enabled) the next stored month below it.
 */
@Composable
fun SummaryScreen(
    onImportPdf: () -> Unit,
    onReview: (String) -> Unit,
    onEditManually: (String, String) -> Unit,
    onViewRevision: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The stores capture the application context rather than the Activity, so the remembered
    // factory below never holds an Activity that has been destroyed.
    val appContext = LocalContext.current.applicationContext
    val trigger = rememberScheduleDataChangeTrigger()
    // remember builds this store graph once while the screen stays composed. viewModel() runs the
    // initializer only when its owner has no SummaryViewModel yet, so recompositions reuse the
    // existing instance and ignore a new factory.
    val factory = remember {
        val filesDir = appContext.filesDir
        // One FileRevisionStore instance is handed to both the view model and
        // FilePublicHolidaysStore, so both read the revision directory through the same object.
        val revisionStore = FileRevisionStore(File(filesDir, "revision_store"))
        viewModelFactory {
            initializer {
                SummaryViewModel(
                    activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
                    revisionStore = revisionStore,
                    overlayStore = FileReviewOverlayStore(File(filesDir, "review_overlay")),
                    rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
                    numericTimeOverridesStore = FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json")),
                    effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
                    scheduleDataChangeTrigger = trigger,
                    dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")),
                    publicHolidaysStore = FilePublicHolidaysStore(File(filesDir, "public_holidays.json"), revisionStore),
                )
            }
        }
    }
    // The instance is scoped to the current ViewModelStoreOwner, so it survives recomposition and
    // configuration changes while this tab's owner lives.
    val viewModel: SummaryViewModel = viewModel(factory = factory)
    // Re-read the stores each time the tab is shown, so rule and holiday changes made elsewhere count.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // state drives the main body, and gate drives the switch, prompt and notice. A gate change
    // therefore never needs a new SummaryUiState, and collection pauses while the lifecycle is
    // below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val gate by viewModel.dualMonthGateState.collectAsStateWithLifecycle()

    // The column is scrolled, not lazy, so every child composes at once. With the next month
    // shown, that can mean two grids, their panels and their lists.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) on the title pushes the import icon to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.destination_schedule),
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            // The icon lambda comes from SummaryScreenLabels, so the same instance is reused on
            // every recomposition.
            IconButton(onClick = onImportPdf, content = SummaryScreenLabels.openMyPdfsIcon)
        }
        // Binding state to a local val is what lets the branches smart-cast it. A delegated
        // property such as state cannot be smart-cast.
        when (val current = state) {
            // While loading, only the spinner shows, with no import route.
            SummaryUiState.Loading -> CircularProgressIndicator()
            is SummaryUiState.Unavailable -> {
                // An Unavailable month shows its message in the error colour and offers the same
                // import route as the NoActiveSchedule case.
                Text(current.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = onImportPdf) { Text(stringResource(R.string.summary_open_my_pdfs)) }
            }
            // With no active schedule, the only way forward is the import button.
            SummaryUiState.NoActiveSchedule -> {
                Text(stringResource(R.string.summary_no_active_schedule))
                Button(onClick = onImportPdf) { Text(stringResource(R.string.summary_open_my_pdfs)) }
            }
            is SummaryUiState.FutureOnlyScheduled -> {
                // Here there is no active month at all, so the next month is drawn without the
                // switch and without checking gate.enabled.
                Text("${current.notice.reason} ${current.notice.consequence}")
                NextMonthSection(next = current.next, viewModel = viewModel)
            }
            is SummaryUiState.Loaded -> {
                // The active month, with its chips and its calculator button.
                LoadedContent(
                    state = current,
                    viewModel = viewModel,
                    onReview = onReview,
                    onEditManually = onEditManually,
                    onViewRevision = onViewRevision,
                )
                // The switch exists only in the Loaded state. Its checked value comes back through
                // gate, so it flips only after the view model updates the gate.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.summary_show_next_month), modifier = Modifier.weight(1f))
                    Switch(checked = gate.enabled, onCheckedChange = viewModel::onDualMonthSwitchToggled)
                }
                // NotScheduled hides the whole section, divider included, while an Unavailable
                // next month still shows its error text. This guard means NextMonthSection never
                // gets NotScheduled from this branch.
                if (gate.enabled && current.next != NextMonthUiState.NotScheduled) {
                    HorizontalDivider()
                    NextMonthSection(next = current.next, viewModel = viewModel)
                }
            }
        }
    }

    // The one-time prompt shows while a schedule is loaded, until it is answered.
    if (gate.dialogVisible && state is SummaryUiState.Loaded) {
        // Dismissing by back press or an outside tap counts as declining.
        AlertDialog(
            onDismissRequest = viewModel::onDualMonthDeclined,
            title = { Text(stringResource(R.string.summary_dual_month_prompt_title)) },
            text = { Text(stringResource(R.string.summary_dual_month_prompt_text)) },
            confirmButton = {
                TextButton(onClick = viewModel::onDualMonthEnableConfirmed) {
                    // Confirming goes to onDualMonthEnableConfirmed, which is a separate handler
                    // from the switch toggle.
                    Text(stringResource(R.string.summary_dual_month_enable))
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDualMonthDeclined) {
                    Text(stringResource(R.string.summary_dual_month_decline))
                }
            },
        )
    }
    // The fallback notice does not depend on state. It shows whenever the gate holds one, until
    // onFallbackNoticeAcknowledged clears it.
    gate.pendingFallbackNotice?.let { notice ->
        DualMonthFallbackNoticeDialog(notice = notice, onAcknowledge = viewModel::onFallbackNoticeAcknowledged)
    }
}

/**
 * Draws the active month: a name and period line, a chip chosen by how the schedule was activated,
 * the month block, and the salary calculator button.
 */
@Composable
private fun LoadedContent(
    state: SummaryUiState.Loaded,
    viewModel: SummaryViewModel,
    onReview: (String) -> Unit,
    onEditManually: (String, String) -> Unit,
    onViewRevision: (String, String) -> Unit,
) {
    val schedule = state.schedule
    Text(
        text = "${schedule.employeeDisplayName} — ${formatPeriodLabel(schedule.period)}",
        style = MaterialTheme.typography.titleMedium,
    )
    // Because this when covers an enum, every ActivationSource needs a branch. An unverified
    // schedule's chip opens review by revision id, and a manually entered one opens the editor
    // with the revision and employee ids.
    when (schedule.activationSource) {
        ActivationSource.MAGIC_UNVERIFIED -> AssistChip(
            onClick = { onReview(schedule.revisionId) },
            label = SummaryScreenLabels.notVerifiedChipLabel,
            leadingIcon = SummaryScreenLabels.notVerifiedChipIcon,
        )
        ActivationSource.MANUALLY_ENTERED -> AssistChip(
            onClick = { onEditManually(schedule.revisionId, schedule.employeeId) },
            label = SummaryScreenLabels.manuallyEnteredChipLabel,
            leadingIcon = SummaryScreenLabels.manuallyEnteredChipIcon,
        )
        // A user-reviewed schedule gets no chip. This Unit branch keeps the when exhaustive.
        ActivationSource.USER_REVIEWED -> Unit
    }
    // Every callback here is an active-month handler on the view model.
    MonthBlock(
        schedule = schedule,
        effectiveDays = state.effectiveDays,
        editedDates = state.editedDates,
        dictionary = state.dictionary,
        holidayDates = state.holidayDates,
        summary = state.summary,
        workingHours = state.workingHours,
        vocabulary = state.vocabulary,
        correctingDate = state.correctingDate,
        correctionFreeText = state.correctionFreeText,
        onDayTapped = viewModel::onDayTapped,
        onUseConfirmedValue = viewModel::onUseConfirmedValue,
        onSelectVocabularyValue = viewModel::onSelectVocabularyValue,
        onFreeTextChanged = viewModel::onFreeTextChanged,
        onSubmitFreeText = viewModel::onSubmitFreeText,
        onDismissCorrection = viewModel::onDismissCorrection,
        onResetAllEdits = viewModel::onResetAllEdits,
    )
    // The calculator button opens the revision with the same revision and employee ids used by the
    // manual-entry chip.
    OutlinedButton(
        onClick = { onViewRevision(schedule.revisionId, schedule.employeeId) },
        content = SummaryScreenLabels.openSalaryCalculatorButtonText,
    )
}

/**
 * Called both for a future-only schedule and under the switch for a loaded one, with the same
 * handlers in both cases.
 */
@Composable
private fun NextMonthSection(next: NextMonthUiState, viewModel: SummaryViewModel) {
    when (next) {
        // Reached only through the FutureOnlyScheduled path, because the Loaded path filters out
        // NotScheduled first.
        NextMonthUiState.NotScheduled -> Text(stringResource(R.string.summary_next_month_not_scheduled))
        is NextMonthUiState.Unavailable -> Text(next.message, color = MaterialTheme.colorScheme.error)
        is NextMonthUiState.Available -> {
            // The title uses the next block's own period, not the active one.
            val block = next.block
            Text(
                text = stringResource(R.string.summary_next_month_title, formatPeriodLabel(block.schedule.period)),
                style = MaterialTheme.typography.titleMedium,
            )
            // The same MonthBlock as the active month, but every callback goes to an onNext
            // handler, so taps and corrections here change only the next month's state.
            MonthBlock(
                schedule = block.schedule,
                effectiveDays = block.effectiveDays,
                editedDates = block.editedDates,
                dictionary = block.dictionary,
                holidayDates = block.holidayDates,
                summary = block.summary,
                workingHours = block.workingHours,
                vocabulary = block.vocabulary,
                correctingDate = block.correctingDate,
                correctionFreeText = block.correctionFreeText,
                onDayTapped = viewModel::onNextDayTapped,
                onUseConfirmedValue = viewModel::onNextUseConfirmedValue,
                onSelectVocabularyValue = viewModel::onNextSelectVocabularyValue,
                onFreeTextChanged = viewModel::onNextFreeTextChanged,
                onSubmitFreeText = viewModel::onNextSubmitFreeText,
                onDismissCorrection = viewModel::onNextDismissCorrection,
                onResetAllEdits = viewModel::onNextResetAllEdits,
            )
        }
    }
}

/** One month: grid, correction panel for the tapped day, hours and day lists, and the reset button. */
@Composable
private fun MonthBlock(
    schedule: ApprovedSelectedEmployeeSchedule,
    effectiveDays: List<ApprovedDayCell>,
    editedDates: Set<LocalDate>,
    dictionary: RulesDictionary,
    holidayDates: Set<LocalDate>,
    summary: ScheduleSummary,
    workingHours: WorkingHoursResult,
    vocabulary: List<String>,
    correctingDate: LocalDate?,
    correctionFreeText: String,
    onDayTapped: (LocalDate) -> Unit,
    onUseConfirmedValue: () -> Unit,
    onSelectVocabularyValue: (String) -> Unit,
    onFreeTextChanged: (String) -> Unit,
    onSubmitFreeText: () -> Unit,
    onDismissCorrection: () -> Unit,
    onResetAllEdits: () -> Unit,
) {
    // correctingDate doubles as the grid's selection, so the day whose panel is open gets the
    // thick primary border.
    MonthGrid(
        days = effectiveDays,
        rulesDictionary = dictionary,
        onDayTapped = onDayTapped,
        holidayDates = holidayDates,
        editedDates = editedDates,
        selectedDate = correctingDate,
    )
    // The panel shows only while a day is being corrected.
    if (correctingDate != null) {
        // confirmed comes from the approved schedule and is empty if the date is missing there.
        // shown is the effective value after local edits and is null if that date is missing. For
        // example, approved "D" edited locally to "N" puts D in the headline and highlights N.
        val confirmed = schedule.days.firstOrNull { it.date == correctingDate }?.acceptedValue.orEmpty()
        val shown = effectiveDays.firstOrNull { it.date == correctingDate }?.acceptedValue
        DayCorrectionPanel(
            headline = stringResource(R.string.summary_correct_day_headline, correctingDate.toString(), confirmed),
            confirmLabel = stringResource(R.string.summary_use_confirmed_value),
            vocabularyValues = vocabulary,
            freeText = correctionFreeText,
            onConfirm = onUseConfirmedValue,
            onSelectVocabularyValue = onSelectVocabularyValue,
            onFreeTextChanged = onFreeTextChanged,
            onSubmitFreeText = onSubmitFreeText,
            onCancel = onDismissCorrection,
            highlightedValue = shown,
        )
    }
    // Copying normHours into a local lets the null check smart-cast it for toString.
    val normHours = summary.normHours
    Text(
        if (normHours != null) {
            stringResource(R.string.summary_norm_hours, normHours.toString())
        } else {
            stringResource(R.string.summary_norm_unknown)
        },
    )
    // formatWorkingHours turns the WorkingHoursResult into one line whatever its case.
    Text(formatWorkingHours(workingHours))
    // There is no overtime line when the summary has no overtimeHours. formatOvertimeDisplay
    // supplies both the label and the hours shown.
    summary.overtimeHours?.let { overtime ->
        val display = formatOvertimeDisplay(overtime)
        Text(stringResource(R.string.summary_overtime, display.label, display.hours.toString()))
    }
    // The same formatted text feeds both the visible line and the clipboard, so a copy holds only
    // the day list without the surrounding label.
    val workingDaysText = formatDaySpaceList(summary.workingDays)
    val daysOffText = formatDaySpaceList(summary.daysOff)
    // Each list gets its own row, and each row's copy label also serves as the icon's content
    // description.
    DayListRow(
        text = stringResource(R.string.summary_working_days, workingDaysText),
        copyLabel = stringResource(R.string.summary_copy_working_days),
        copyText = workingDaysText,
    )
    DayListRow(
        text = stringResource(R.string.summary_days_off, daysOffText),
        copyLabel = stringResource(R.string.summary_copy_days_off),
        copyText = daysOffText,
    )
    // An unparseable period becomes null, and the filter then rejects every date, so no holiday
    // line shows. holidayDates can span other months: with period "2024-05" and holidays
    // 2024-05-01 and 2024-06-01, only [1] remains.
    val month = runCatching { YearMonth.parse(schedule.period) }.getOrNull()
    val monthHolidays = holidayDates
        .filter { month != null && YearMonth.from(it) == month }
        .map { it.dayOfMonth }
        .sorted()
    // The holiday line is skipped when no holiday falls in this month.
    if (monthHolidays.isNotEmpty()) {
        Text(stringResource(R.string.summary_public_holidays, formatDaySpaceList(monthHolidays)))
    }
    // The reset button appears only while this month has at least one local edit.
    if (editedDates.isNotEmpty()) {
        TextButton(onClick = onResetAllEdits, content = SummaryScreenLabels.resetAllEditsButtonText)
    }
}

/**
 * Draws one day-list line with a copy icon at its end.
 */
@Composable
private fun DayListRow(text: String, copyLabel: String, copyText: String) {
    // The scope belongs to this composition, so a copy that is still pending is cancelled if the
    // row leaves the screen.
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        Spacer(Modifier.padding(4.dp))
        // setClipEntry suspends, so the copy runs in a coroutine instead of directly in the click
        // handler.
        IconButton(onClick = { scope.launch { copyToClipboard(clipboard, copyLabel, copyText) } }) {
            Icon(Icons.Filled.ContentCopy, contentDescription = copyLabel)
        }
    }
}

/**
 * Wraps the text as a ClipData plain-text item inside a ClipEntry and sets it as the current clip,
 * replacing whatever was there before.
 */
internal suspend fun copyToClipboard(
    clipboard: Clipboard,
    label: String,
    text: String,
) {
    // The label names the clip; only text becomes its plain-text content.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, text)))
}
