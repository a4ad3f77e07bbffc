/*
 * Shows the review of one stored revision. RevisionReviewRoute connects a RevisionReviewViewModel
 * to file stores under the app's files directory, collects its state and passes it to
 * RevisionReviewScreen, which draws one section for the state's stage. Every user action goes
 * straight to a view model method and comes back as new state, so the composables keep no review
 * data of their own beyond scroll positions. The activation prompt, drop-next and
 * blocked-activation dialogs are drawn above whatever stage is shown, whenever their state fields
 * are set.
 */
package com.dalrerex.scheduleapp.ui.compare

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import com.dalrerex.scheduleapp.ui.common.DayCorrectionPanel
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import java.io.File

/**
 * Route for reviewing one stored revision against its PDF. Builds [RevisionReviewViewModel]
 * through [revisionReviewViewModelFactory] over the app's file-backed stores, keyed by the
 * revision, and calls [onDone] once the reviewed schedule has been activated.
 */
@Composable
fun RevisionReviewRoute(
    documentId: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    // Every store below is rooted in this directory. RulesScreen opens the same
    // rules_dictionary.json, effective_schedule and revision_store paths, so both screens work on
    // the same files.
    val filesDir = context.applicationContext.filesDir
    val scheduleDataChangeTrigger = rememberScheduleDataChangeTrigger()
    // Keying by documentId gives each revision its own view model instance in the same owner;
    // without the key, a second revision would reuse the first one's instance and its loaded data.
    // The factory is remembered per documentId, and viewModel only calls it when no instance
    // exists yet for that key.
    val viewModel: RevisionReviewViewModel = viewModel(
        key = documentId,
        factory = remember(documentId) {
            revisionReviewViewModelFactory(
                contentResolver = contentResolver,
                revisionId = documentId,
                revisionStore = FileRevisionStore(File(filesDir, "revision_store")),
                overlayStore = FileReviewOverlayStore(File(filesDir, "review_overlay")),
                activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
                identityStore = FileEmployeeIdentityStore(File(filesDir, "identity.json")),
                effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
                rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
                scheduleDataChangeTrigger = scheduleDataChangeTrigger,
                dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")),
            )
        },
    )
    // Collection pauses while the lifecycle is below STARTED; state keeps the last value it
    // received in the meantime.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Fires once the activation has finished; the other activation states keep the screen open.
    LaunchedEffect(state.activation) {
        if (state.activation is ActivationState.Activated) onDone()
    }
    RevisionReviewScreen(state = state, viewModel = viewModel, modifier = modifier, onBack = onBack)
}

/**
 * Reads everything it draws from state and forwards each action to viewModel; onBack defaults to a
 * no-op. The whole column scrolls vertically, so a long day row, the correction panel and the
 * confirm button stay reachable.
 */
@Composable
fun RevisionReviewScreen(
    state: RevisionReviewUiState,
    viewModel: RevisionReviewViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.review_title), style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onBack, modifier = Modifier.padding(top = 4.dp), content = RevisionReviewScreenLabels.backButtonLabel)

        // Only one section is drawn for each stage. The title and Back button above appear for
        // every stage, including LOADING and PARSE_ERROR.
        when (state.stage) {
            RevisionReviewStage.LOADING -> CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
            // orEmpty keeps the Text valid when no message is set, which leaves an empty error
            // line.
            RevisionReviewStage.PARSE_ERROR -> Text(
                state.loadError.orEmpty(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            RevisionReviewStage.EMPLOYEE_SEARCH -> ReviewSearchSection(
                state = state,
                onQueryChanged = viewModel::onQueryChanged,
                onEmployeeSelected = viewModel::onEmployeeSelected,
            )
            // After this employee's data fails, the user can go back to the search and pick
            // someone else.
            RevisionReviewStage.EMPLOYEE_DATA_ERROR -> Column(modifier = Modifier.padding(top = 8.dp)) {
                Text(
                    state.employeeDataError.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(onClick = viewModel::onReturnToSearch, content = RevisionReviewScreenLabels.changeEmployeeRowLabel)
            }
            RevisionReviewStage.COMPARING -> ReviewComparingSection(state = state, viewModel = viewModel)
            RevisionReviewStage.ADJUSTING_CROP -> ReviewCropSection(state = state, viewModel = viewModel)
        }
    }

    // Read once into a local, so the smart cast to Prompting holds for every use inside the
    // dialog's lambdas.
    val activation = state.activation
    // Tapping outside and "Not now" both call onActivatePromptDismissed; only Yes confirms.
    if (activation is ActivationState.Prompting) {
        AlertDialog(
            onDismissRequest = viewModel::onActivatePromptDismissed,
            confirmButton = { TextButton(onClick = viewModel::onActivatePromptConfirmed, content = RevisionReviewScreenLabels.yesButtonLabel) },
            dismissButton = { TextButton(onClick = viewModel::onActivatePromptDismissed, content = RevisionReviewScreenLabels.notNowButtonLabel) },
            title = RevisionReviewScreenLabels.usePermanentScheduleText,
            text = {
                Column {
                    Text(
                        stringResource(
                            R.string.review_prompt_body,
                            activation.employeeDisplayName,
                            formatPeriodLabel(activation.period),
                        ),
                    )
                    // The extra lines are independent, so one prompt can show the person switch,
                    // the dropped periods and the past-month note together. Several dropped
                    // periods are joined into one line with the default ", " separator.
                    if (activation.identityMismatch) {
                        Text(
                            stringResource(R.string.review_prompt_person_switch, activation.previousIdentityName.orEmpty()),
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    if (activation.personSwitchDroppedPeriods.isNotEmpty()) {
                        Text(
                            stringResource(
                                R.string.review_prompt_dropped_periods,
                                activation.personSwitchDroppedPeriods.joinToString { formatPeriodLabel(it) },
                            ),
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    if (activation.isPastMonth) {
                        Text(stringResource(R.string.review_prompt_past_month), modifier = Modifier.padding(top = 4.dp))
                    }
                }
            },
        )
    }

    // Shown whenever pendingDropNextActivation is set. Tapping outside and the cancel button take
    // the same path. The month label is formatted once and used in both the title and the body.
    state.pendingDropNextActivation?.let { pending ->
        val droppedMonth = formatPeriodLabel(pending.droppedPeriod)
        AlertDialog(
            onDismissRequest = viewModel::onDropNextCancelled,
            confirmButton = { TextButton(onClick = viewModel::onDropNextConfirmed, content = RevisionReviewScreenLabels.dropNextConfirmLabel) },
            dismissButton = { TextButton(onClick = viewModel::onDropNextCancelled, content = RevisionReviewScreenLabels.dropNextCancelLabel) },
            title = { Text(stringResource(R.string.my_pdfs_drop_next_dialog_title, droppedMonth)) },
            text = { Text(stringResource(R.string.my_pdfs_drop_next_dialog_body, droppedMonth)) },
        )
    }

    // OK and tapping outside both call onActivationBlockedDismissed, so the dialog stays until the
    // view model clears activationBlocked.
    state.activationBlocked?.let { reason ->
        AlertDialog(
            onDismissRequest = viewModel::onActivationBlockedDismissed,
            confirmButton = { TextButton(onClick = viewModel::onActivationBlockedDismissed, content = RevisionReviewScreenLabels.okButtonLabel) },
            title = RevisionReviewScreenLabels.cannotActivateScheduleText,
            text = { Text(reason.text()) },
        )
    }
}

/**
 * Composable because stringResource is. Each reason maps to its message with the period it
 * carries, formatted by formatPeriodLabel. ActivateFailed carries no data and is matched by
 * equality rather than by type.
 */
@Composable
private fun ActivationBlockedReason.text(): String = when (this) {
    is ActivationBlockedReason.BlockedOlderMonth ->
        stringResource(R.string.my_pdfs_msg_activate_blocked_older_month, formatPeriodLabel(newerActivePeriod))
    is ActivationBlockedReason.RejectedActiveNotCurrentMonth ->
        stringResource(R.string.my_pdfs_msg_activate_rejected_active_not_current, formatPeriodLabel(activePeriod))
    is ActivationBlockedReason.RejectedCandidateNotNextMonth ->
        stringResource(R.string.review_blocked_candidate_not_next, formatPeriodLabel(activePeriod))
    is ActivationBlockedReason.RejectedCandidateNotCurrentMonth ->
        stringResource(R.string.review_blocked_candidate_not_current, formatPeriodLabel(activePeriod))
    ActivationBlockedReason.ActivateFailed -> stringResource(R.string.my_pdfs_msg_activate_failed)
}

/**
 * The field's value is state.query, so each keystroke goes through onQueryChanged and only shows
 * once it comes back in state.
 */
@Composable
private fun ReviewSearchSection(
    state: RevisionReviewUiState,
    onQueryChanged: (String) -> Unit,
    onEmployeeSelected: (PreparedEmployeeDto) -> Unit,
) {
    OutlinedTextField(
        value = state.query,
        onValueChange = onQueryChanged,
        label = RevisionReviewScreenLabels.searchEmployeeNameLabel,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
    // A blank query shows no message even when there are no results, so an empty list before any
    // typing is not reported as a miss.
    if (state.query.isNotBlank() && state.searchResults.isEmpty()) {
        Text(
            stringResource(R.string.review_no_matches, state.query),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // Each Select button passes the whole PreparedEmployeeDto to onEmployeeSelected.
    state.searchResults.forEach { employee ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(employee.display_name_raw, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Button(onClick = { onEmployeeSelected(employee) }, content = RevisionReviewScreenLabels.selectButtonLabel)
        }
    }
}

/**
 * Lets the user check the rendered PDF strips against the parsed day cells of the selected
 * employee. It also gives access to crop adjustment, correction of single days and the final
 * "Matches PDF" confirmation.
 */
@Composable
private fun ReviewComparingSection(
    state: RevisionReviewUiState,
    viewModel: RevisionReviewViewModel,
) {
    // Draws nothing while no employee is selected, even when the stage is COMPARING.
    val employee = state.selectedEmployee ?: return
    // The PDF strips and the day cells scroll horizontally on their own; each position is mapped
    // onto the other's range so the two stay together.
    val pdfScrollState = rememberScrollState()
    val daysScrollState = rememberScrollState()
    // Both effects are keyed on the two scroll states. They start once and keep collecting for as
    // long as this section stays composed.
    LaunchedEffect(pdfScrollState, daysScrollState) {
        snapshotFlow { pdfScrollState.value }.collect(PdfToDaysScrollSync(pdfScrollState, daysScrollState))
    }
    LaunchedEffect(pdfScrollState, daysScrollState) {
        snapshotFlow { daysScrollState.value }.collect(DaysToPdfScrollSync(daysScrollState, pdfScrollState))
    }
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(employee.display_name_raw, style = MaterialTheme.typography.bodyMedium)
                Text(formatPeriodLabel(state.schedule?.period.orEmpty()), style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = viewModel::onReturnToSearch, content = RevisionReviewScreenLabels.changeEmployeeButtonLabel)
        }
        // The PDF strips use pdfScrollState and the day cells use daysScrollState; the two effects
        // above keep them aligned.
        ReviewPdfStrips(state = state, scrollState = pdfScrollState)
        Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::onAdjustHeaderCrop, content = RevisionReviewScreenLabels.adjustDateHeaderCropLabel)
            OutlinedButton(onClick = viewModel::onAdjustRowCrop, content = RevisionReviewScreenLabels.adjustEmployeeRowCropLabel)
        }
        ReviewDayCellsRow(days = state.days, scrollState = daysScrollState, onDayTapped = viewModel::onDayCellTapped)
        // NORM appears only when the state has one. Its value is chosen in a fixed order: the
        // resolution's accepted value first, then the not-present text for an absent norm, then
        // BLANK, then the raw text.
        state.norm?.let { norm ->
            val accepted = norm.resolution?.acceptedValue ?: when {
                norm.isAbsent -> stringResource(R.string.view_revision_norm_not_present)
                norm.isBlank -> "BLANK"
                else -> norm.rawText
            }
            Text("NORM: $accepted", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }
        // The panel opens only when correctingDate matches a day in state.days. A date with no
        // matching cell shows nothing.
        val correcting = state.correctingDate?.let { date -> state.days.firstOrNull { it.date == date } }
        if (correcting != null) {
            // All panel actions go to the view model. highlightedValue marks the value already
            // accepted for that day, if there is one.
            DayCorrectionPanel(
                headline = stringResource(
                    R.string.review_correction_headline,
                    correcting.date.toString(),
                    if (correcting.isBlank) "BLANK" else correcting.rawText,
                ),
                confirmLabel = stringResource(R.string.review_correction_confirm_as_shown),
                vocabularyValues = state.vocabulary.map { it.raw_text },
                freeText = state.correctionFreeText,
                onConfirm = viewModel::onConfirmAsShown,
                onSelectVocabularyValue = viewModel::onSelectVocabularyValue,
                onFreeTextChanged = viewModel::onFreeTextChanged,
                onSubmitFreeText = viewModel::onSubmitFreeText,
                onCancel = viewModel::onDismissCorrection,
                highlightedValue = correcting.resolution?.acceptedValue,
            )
        }
        Button(
            onClick = viewModel::onMatchesConfirmed,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            content = RevisionReviewScreenLabels.matchesPdfButtonLabel,
        )
    }
}

@Composable
private fun ReviewPdfStrips(state: RevisionReviewUiState, scrollState: ScrollState) {
    // Header and row strip sit in one horizontally scrolled column, so they move together.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(top = 4.dp),
    ) {
        // The header strip and the row strip each show their own loading, error or image state,
        // independently of each other.
        StripOrStatus(
            loading = state.headerStripLoading,
            error = state.headerStripError,
            bitmap = state.headerStripBitmap,
            description = "Rendered original PDF date header",
        )
        StripOrStatus(
            loading = state.stripLoading,
            error = state.stripError,
            bitmap = state.stripBitmap,
            description = "Rendered original PDF row",
        )
    }
}

/**
 * The first matching case wins: loading hides any error or bitmap, and an error hides a bitmap.
 * When none of them is set, nothing is drawn.
 */
@Composable
private fun StripOrStatus(loading: Boolean, error: String?, bitmap: android.graphics.Bitmap?, description: String) {
    when {
        loading -> CircularProgressIndicator(modifier = Modifier.size(20.dp))
        error != null -> Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        bitmap != null -> Image(bitmap = bitmap.asImageBitmap(), contentDescription = description)
    }
}

/**
 * Draws one fixed 40 dp column per day, scrolled by scrollState, which ReviewComparingSection
 * keeps in step with the PDF strips. Tapping a column sends its date to onDayTapped.
 */
@Composable
private fun ReviewDayCellsRow(
    days: List<ReviewDayCell>,
    scrollState: ScrollState,
    onDayTapped: (java.time.LocalDate) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(top = 4.dp),
    ) {
        days.forEach { day ->
            // The resolved value wins; an unresolved cell shows its raw text, or BLANK.
            val shown = day.resolution?.acceptedValue ?: if (day.isBlank) "BLANK" else day.rawText
            // Example: a cell whose resolution accepts "D" with USER_FREE_TEXT shows "D✎", and
            // with PREPARED_CONFIRMED shows "D✓". An unresolved blank cell shows "BLANK" with no
            // marker.
            val marker = when (day.resolution?.provenance) {
                DayCellProvenance.PREPARED_CONFIRMED -> "✓"
                DayCellProvenance.USER_SELECTED_FROM_VOCABULARY, DayCellProvenance.USER_FREE_TEXT -> "✎"
                null -> ""
            }
            Column(
                modifier = Modifier
                    .width(40.dp)
                    .clickable { onDayTapped(day.date) }
                    .padding(horizontal = 1.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(day.weekdayLabel, fontSize = 8.sp)
                Text(day.dayOfMonth.toString(), fontSize = 8.sp)
                // maxLines = 1 keeps every column one line tall so the row stays aligned. Longer
                // values are clipped instead of wrapping.
                Text("$shown$marker", fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Manual crop editor for the strip named by state.manualTarget. Its preview reuses that strip's
 * loading, error and bitmap fields.
 */
@Composable
private fun ReviewCropSection(
    state: RevisionReviewUiState,
    viewModel: RevisionReviewViewModel,
) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        // ROW previews the employee row strip and HEADER previews the date header strip.
        val (loading, error, bitmap) = when (state.manualTarget) {
            ManualCropTarget.ROW -> Triple(state.stripLoading, state.stripError, state.stripBitmap)
            ManualCropTarget.HEADER -> Triple(state.headerStripLoading, state.headerStripError, state.headerStripBitmap)
        }
        // This preview has its own scroll state and is not tied to the comparing section's scroll
        // sync.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            StripOrStatus(loading = loading, error = error, bitmap = bitmap, description = "Crop preview")
        }
        Text(stringResource(R.string.review_crop_position), style = MaterialTheme.typography.bodySmall)
        // The position slider uses the default 0..1 range. Each slider sends both values, taking
        // the other one unchanged from state, so moving one slider never resets the other.
        Slider(
            value = state.manualCenterY,
            onValueChange = { viewModel.onManualPositionChanged(it, state.manualHeightFraction) },
        )
        Text(stringResource(R.string.review_crop_height), style = MaterialTheme.typography.bodySmall)
        // The height cannot go below 0.005, so the crop never collapses to zero. Dragging fully
        // left gives 0.005 out of a full range of 1.
        Slider(
            value = state.manualHeightFraction,
            onValueChange = { viewModel.onManualPositionChanged(state.manualCenterY, it) },
            valueRange = 0.005f..1f,
        )
        // These buttons only notify the view model. The slider values have already reached it with
        // every move.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::onManualPreview, content = RevisionReviewScreenLabels.previewButtonLabel)
            Button(onClick = viewModel::onConfirmManualCrop, content = RevisionReviewScreenLabels.useCropButtonLabel)
            OutlinedButton(onClick = viewModel::onCancelManualAdjustment, content = RevisionReviewScreenLabels.backButtonLabel)
        }
    }
}
