/*
 * Builds the on-device revision list screen in Jetpack Compose. MyPdfsRoute creates file-backed
 * stores under the app's private files directory, gets a MyPdfsViewModel through a remembered
 * factory, asks it to refresh once and then hands off to MyPdfsScreen. MyPdfsScreen collects the
 * view model's uiState and passes the status down through MyPdfsList, which draws one MyPdfsRow
 * per item; each row's RowActions picks its buttons from the status subtype. Confirm, view and
 * edit leave through caller-supplied lambdas, while activate, delete and reset-matching go to view
 * model methods. Each confirmation dialog is drawn while its pending field in uiState is non-null,
 * and its buttons call back into the view model, so the view model decides when a dialog opens and
 * closes.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.revision.MyPdfsRevisionStatus
import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatus
import com.dalrerex.scheduleapp.domain.revision.ScheduleHeaderInfo
import com.dalrerex.scheduleapp.domain.revision.formatManualEntrySavedAt
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger

import java.io.File
import java.time.YearMonth

/**
 * "My PDFs" destination — the list of every revision stored on this device, each row
 * showing its status. The row's actions come from that same status.
 */
@Composable
fun MyPdfsRoute(
    modifier: Modifier = Modifier,
    onConfirm: (String) -> Unit = {},
    onView: (String, String?) -> Unit = { _, _ -> },
    onEdit: (String, String) -> Unit = { _, _ -> },
) {
    // Only the application context's filesDir is used: each store gets a File beneath it. The name
    // passed here fixes where that store reads and writes, so renaming one points the store at a
    // different path and existing data under the old name is no longer read.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The trigger is obtained at composition level, outside the remember lambda below, because
    // that lambda can only run non-composable code.
    val dataChangeTrigger = rememberScheduleDataChangeTrigger()
    // remember with no keys builds the factory and its stores once while this route stays in the
    // composition, so recompositions reuse the same instances.
    val viewModelFactory = remember {
        MyPdfsViewModel.Factory(
            revisionStore = FileRevisionStore(File(appContext.filesDir, "revision_store")),
            overlayStore = FileReviewOverlayStore(File(appContext.filesDir, "review_overlay")),
            activeScheduleStore = FileActiveScheduleStore(File(appContext.filesDir, "active_schedule")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(appContext.filesDir, "effective_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(appContext.filesDir, "rules_dictionary.json")),
            scheduleDataChangeTrigger = dataChangeTrigger,
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(appContext.filesDir, "dual_month_preferences.json")),
        )
    }
    // viewModel() calls the factory only when no MyPdfsViewModel exists yet for the current
    // ViewModelStoreOwner. An existing instance is returned as is, so the stores built above
    // matter only for the first creation.
    val model: MyPdfsViewModel = viewModel(factory = viewModelFactory)
    // LaunchedEffect keyed on Unit runs refresh once each time this route enters the composition,
    // not on recomposition. Leaving the destination and coming back runs it again.
    LaunchedEffect(Unit) { model.refresh() }
    // Keeping store and view model construction in the route lets MyPdfsScreen work with any view
    // model instance it is given.
    MyPdfsScreen(viewModel = model, modifier = modifier, onConfirm = onConfirm, onView = onView, onEdit = onEdit)
}

@Composable
fun MyPdfsScreen(
    viewModel: MyPdfsViewModel,
    modifier: Modifier = Modifier,
    onConfirm: (String) -> Unit = {},
    onView: (String, String?) -> Unit = { _, _ -> },
    onEdit: (String, String) -> Unit = { _, _ -> },
) {
    // uiState is collected without an initial value, so it is read as a state flow. Collection
    // runs only while the lifecycle is at least STARTED, and the latest value is picked up when
    // the screen returns to the foreground.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.destination_my_pdfs),
            style = MaterialTheme.typography.headlineMedium,
        )
        // The message line is shown only while uiState.message is non-null. resolve turns its key
        // and periods into localized text.
        uiState.message?.let { message ->
            Text(text = message.resolve(), style = MaterialTheme.typography.bodyMedium)
        }
        // weight(1f) gives the list the height left over after the title and message in this
        // Column. MyPdfsList's fillMaxSize fills that slot, and its scrolling branch scrolls
        // inside it.
        MyPdfsList(
            status = uiState.status,
            onConfirm = onConfirm,
            onView = onView,
            onEdit = onEdit,
            onActivate = viewModel::onActivateRequested,
            onDelete = viewModel::onDeleteRequested,
            onResetMatching = viewModel::resetMatchingStatus,
            modifier = Modifier.weight(1f),
        )
    }

    // This screen never clears a pending value itself. Both the confirm button and the dismiss
    // action call view model methods, so a dialog stays up until the view model changes uiState.
    uiState.pendingDelete?.let { pending ->
        DeleteConfirmationDialog(
            delete = pending,
            onConfirm = viewModel::onDeleteConfirmed,
            onCancel = viewModel::onDeleteCancelled,
        )
    }
    // The pending value's droppedPeriod supplies the month named in this dialog's title and body.
    uiState.pendingThirdMonthActivation?.let { pending ->
        DropNextConfirmationDialog(
            activation = pending,
            onConfirm = viewModel::onDropNextConfirmed,
            onCancel = viewModel::onDropNextCancelled,
        )
    }
    // The pending value's period is the month named in the past-month dialog body.
    uiState.pendingPastMonthActivation?.let { pending ->
        PastMonthActivationDialog(
            activation = pending,
            onConfirm = viewModel::onPastMonthActivationConfirmed,
            onCancel = viewModel::onPastMonthActivationCancelled,
        )
    }
    // The pending value's droppedSlots decide which body text and which months this dialog shows.
    uiState.pendingPersonSwitchActivation?.let { pending ->
        PersonSwitchConfirmationDialog(
            activation = pending,
            onConfirm = viewModel::onPersonSwitchConfirmed,
            onCancel = viewModel::onPersonSwitchCancelled,
        )
    }
}

/**
 * A null status is treated as loading and shows a centered spinner. NoLocalRevisions shows the
 * empty message, and Revisions stacks every item in one scrolling Column. The function body is a
 * when expression, so every branch must be a single composable call returning Unit.
 */
@Composable
private fun MyPdfsList(
    status: MyPdfsStatus?,
    onConfirm: (String) -> Unit,
    onView: (String, String?) -> Unit,
    onEdit: (String, String) -> Unit,
    onActivate: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onResetMatching: (String) -> Unit,
    modifier: Modifier = Modifier,
) = when (status) {
    null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
    is MyPdfsStatus.NoLocalRevisions -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.my_pdfs_none_message),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    is MyPdfsStatus.Revisions -> Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        // A Column with verticalScroll composes every row at once rather than lazily, so all items
        // are laid out even when they are off screen. Dividers go only between rows because index
        // 0 gets none: three revisions give two dividers.
        status.items.forEachIndexed { index, item ->
            if (index > 0) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
            }
            MyPdfsRow(
                status = item,
                onConfirm = onConfirm,
                onView = onView,
                onEdit = onEdit,
                onActivate = onActivate,
                onDelete = onDelete,
                onResetMatching = onResetMatching,
            )
        }
    }
}

/**
 * A row is a header with a status line (or, for Unreadable, a single error line), then an optional
 * manual-entry label, then the action buttons from RowActions.
 */
@Composable
private fun MyPdfsRow(
    status: MyPdfsRevisionStatus,
    onConfirm: (String) -> Unit,
    onView: (String, String?) -> Unit,
    onEdit: (String, String) -> Unit,
    onActivate: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onResetMatching: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        when (status) {
            is MyPdfsRevisionStatus.ConfirmedActive -> {
                // ConfirmedActive is the only status whose line names someone: employeeDisplayName
                // is passed as the string's format argument.
                Text(text = status.header.headerLine(), style = MaterialTheme.typography.bodyLarge)
                StatusLine(
                    icon = Icons.Filled.CheckCircle,
                    tint = CONFIRMED_ACTIVE_TINT,
                    text = stringResource(
                        R.string.my_pdfs_status_confirmed_active,
                        status.employeeDisplayName,
                    ),
                )
            }
            is MyPdfsRevisionStatus.ConfirmedNotActive -> {
                Text(text = status.header.headerLine(), style = MaterialTheme.typography.bodyLarge)
                StatusLine(
                    icon = Icons.Filled.CheckCircle,
                    tint = CONFIRMED_NOT_ACTIVE_TINT,
                    text = stringResource(R.string.my_pdfs_status_confirmed_not_active),
                )
            }
            is MyPdfsRevisionStatus.NeedsConfirm -> {
                Text(text = status.header.headerLine(), style = MaterialTheme.typography.bodyLarge)
                StatusLine(
                    icon = Icons.Filled.Edit,
                    tint = NEEDS_CONFIRM_TINT,
                    text = stringResource(R.string.my_pdfs_status_needs_confirm),
                )
            }
            is MyPdfsRevisionStatus.Unreadable -> Text(
                text = "${stringResource(R.string.my_pdfs_unreadable_prefix)} ${status.reason}",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // isManuallyEntered and lastSavedAtEpochMs are read from the common status type after the
        // when, so the manual-entry label can appear under any status, Unreadable included.
        if (status.isManuallyEntered) {
            // When a save time exists, the label wraps formatManualEntrySavedAt's text in the
            // saved-at string. stringResource never returns null, so the elvis fallback to the
            // plain label runs only when the time itself is null.
            val label = status.lastSavedAtEpochMs?.let {
                stringResource(
                    R.string.my_pdfs_manually_entered_saved_at,
                    formatManualEntrySavedAt(it),
                )
            } ?: stringResource(R.string.my_pdfs_manually_entered_label)
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

        // The actions sit in their own full-width Column, so the buttons from RowActions stack
        // vertically under the row text.
        Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            RowActions(
                status = status,
                onConfirm = onConfirm,
                onView = onView,
                onEdit = onEdit,
                onActivate = onActivate,
                onDelete = onDelete,
                onResetMatching = onResetMatching,
            )
        }
    }
}

/**
 * The buttons follow from the status subtype and isManuallyEntered. Manually entered revisions get
 * Edit in place of View and Reset matching, and Delete comes last in every branch; for Unreadable
 * it is the only action.
 */
@Composable
private fun RowActions(
    status: MyPdfsRevisionStatus,
    onConfirm: (String) -> Unit,
    onView: (String, String?) -> Unit,
    onEdit: (String, String) -> Unit,
    onActivate: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onResetMatching: (String) -> Unit,
) {
    // The shared modifier adds a small top gap between stacked buttons. A button that always opens
    // its branch uses a bare fillMaxWidth instead, so it sits flush with the row text.
    val buttonModifier = Modifier.padding(top = 4.dp).fillMaxWidth()
    when (status) {
        is MyPdfsRevisionStatus.ConfirmedActive -> {
            // For an active revision the employee id comes straight from the status. A manually
            // entered one gets Edit and no reset-matching button; any other gets View and Reset
            // matching.
            if (status.isManuallyEntered) {
                OutlinedButton(
                    onClick = { onEdit(status.revisionId, status.employeeId) },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_edit))
                }
            } else {
                OutlinedButton(
                    onClick = { onView(status.revisionId, status.employeeId) },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_view))
                }
                OutlinedButton(
                    onClick = { onResetMatching(status.revisionId) },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_reset_matching))
                }
            }
            OutlinedButton(
                onClick = { onDelete(status.revisionId) },
                modifier = buttonModifier,
            ) {
                Text(stringResource(R.string.my_pdfs_action_delete))
            }
        }
        is MyPdfsRevisionStatus.ConfirmedNotActive -> {
            // Manually entered revisions skip the corrections button here. When it is skipped,
            // Activate (if shown) becomes the first button and keeps the top gap from
            // buttonModifier.
            if (!status.isManuallyEntered) {
                Button(
                    onClick = { onConfirm(status.revisionId) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.my_pdfs_action_edit_corrections))
                }
            }
            // Activate appears only when exactly one employee is confirmed. Zero, or two or more,
            // hides it: single() would throw for any other count, and onActivate needs one
            // employee id.
            if (status.confirmedEmployees.size == 1) {
                val employee = status.confirmedEmployees.single()
                Button(
                    onClick = { onActivate(status.revisionId, employee.employeeId) },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_activate_schedule))
                }
            }
            if (status.isManuallyEntered) {
                // With no confirmed employees, firstOrNull is null and no Edit button is drawn at
                // all, because onEdit takes a non-null employee id.
                status.confirmedEmployees.firstOrNull()?.let { employee ->
                    OutlinedButton(
                        onClick = { onEdit(status.revisionId, employee.employeeId) },
                        modifier = buttonModifier,
                    ) {
                        Text(stringResource(R.string.my_pdfs_action_edit))
                    }
                }
            } else {
                // View passes the first confirmed employee's id, or null when the list is empty;
                // onView accepts a nullable id.
                OutlinedButton(
                    onClick = {
                        onView(status.revisionId, status.confirmedEmployees.firstOrNull()?.employeeId)
                    },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_view))
                }
                OutlinedButton(
                    onClick = { onResetMatching(status.revisionId) },
                    modifier = buttonModifier,
                ) {
                    Text(stringResource(R.string.my_pdfs_action_reset_matching))
                }
            }
            OutlinedButton(
                onClick = { onDelete(status.revisionId) },
                modifier = buttonModifier,
            ) {
                Text(stringResource(R.string.my_pdfs_action_delete))
            }
        }
        is MyPdfsRevisionStatus.NeedsConfirm -> {
            // An unconfirmed revision always offers corrections first, whether or not it was
            // entered manually, because this branch never checks isManuallyEntered.
            Button(
                onClick = { onConfirm(status.revisionId) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.my_pdfs_action_edit_corrections))
            }
            // View passes null as the employee id in this branch.
            OutlinedButton(
                onClick = { onView(status.revisionId, null) },
                modifier = buttonModifier,
            ) {
                Text(stringResource(R.string.my_pdfs_action_view))
            }
            OutlinedButton(
                onClick = { onResetMatching(status.revisionId) },
                modifier = buttonModifier,
            ) {
                Text(stringResource(R.string.my_pdfs_action_reset_matching))
            }
            OutlinedButton(
                onClick = { onDelete(status.revisionId) },
                modifier = buttonModifier,
            ) {
                Text(stringResource(R.string.my_pdfs_action_delete))
            }
        }
        is MyPdfsRevisionStatus.Unreadable -> {
            OutlinedButton(
                onClick = { onDelete(status.revisionId) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.my_pdfs_action_delete))
            }
        }
    }
}

/**
 * The icon has a null contentDescription, so accessibility services skip it and read only the
 * adjacent text. The tint alone tells statuses apart visually.
 */
@Composable
private fun StatusLine(icon: ImageVector, tint: Color, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = 2.dp),
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = tint)
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/**
 * Header line in the form `{tag} {Month} schedule Updated {date}`; the tag and the
 * updated part are left out when absent.
 */
@Composable
private fun ScheduleHeaderInfo.headerLine(): String {
    // The suffix and the updated prefix come from string resources, so only their order is fixed
    // here. With tag T, month text M and updated text U, the result is "T M suffix prefix U"; with
    // neither tag nor updated text it is just "M suffix".
    val scheduleSuffix = stringResource(R.string.import_status_schedule_suffix)
    val monthPart = buildString {
        // The tag is appended together with its trailing space, so a null tag leaves no leading
        // space.
        pdfFilenameTag?.let { append(it).append(' ') }
        append(sourceMonthText).append(' ').append(scheduleSuffix)
    }
    // The value is read once into a local. A non-null value appends the resource prefix and the
    // text, and null returns monthPart unchanged.
    val updated = updatedRawText
    return when {
        updated != null ->
            "$monthPart ${stringResource(R.string.import_status_updated_prefix)} $updated"
        else -> monthPart
    }
}

/**
 * Tapping outside the dialog or pressing back goes to onCancel, the same path as the Cancel
 * button, so dismissing never confirms a delete. delete.isActive picks the stronger warning text.
 */
@Composable
private fun DeleteConfirmationDialog(
    delete: PendingDelete,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.my_pdfs_delete_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.my_pdfs_delete_dialog_title))
        },
        text = {
            Text(
                text = stringResource(
                    if (delete.isActive) {
                        R.string.my_pdfs_delete_dialog_active_warning
                    } else {
                        R.string.my_pdfs_delete_dialog_plain_warning
                    },
                ),
            )
        },
    )
}

/**
 * Maps each message key to localized text, turning null periods into empty strings before
 * formatting. This when has no else branch, so a new MyPdfsMessageKey value stops compilation
 * until it is handled here.
 */
@Composable
private fun MyPdfsMessage.resolve(): String = when (key) {
    MyPdfsMessageKey.ACTIVATE_FAILED -> stringResource(R.string.my_pdfs_msg_activate_failed)
    MyPdfsMessageKey.MATCHING_STATUS_RESET -> stringResource(R.string.my_pdfs_msg_matching_reset)
    // newerActivePeriod is the only period this key reads; activePeriod is ignored for it.
    MyPdfsMessageKey.ACTIVATE_BLOCKED_OLDER_MONTH -> stringResource(
        R.string.my_pdfs_msg_activate_blocked_older_month,
        formatPeriodLabel(newerActivePeriod.orEmpty()),
    )
    MyPdfsMessageKey.ACTIVATE_REJECTED_ACTIVE_NOT_CURRENT_MONTH -> stringResource(
        R.string.my_pdfs_msg_activate_rejected_active_not_current,
        formatPeriodLabel(activePeriod.orEmpty()),
    )
    // The expected next month is derived here from activePeriod rather than carried in the
    // message. If activePeriod names December of one year, YearMonth rolls over to January of the
    // next. A value that does not parse is shown as given, and null becomes empty.
    MyPdfsMessageKey.ACTIVATE_REJECTED_CANDIDATE_NOT_NEXT_MONTH -> stringResource(
        R.string.my_pdfs_msg_activate_rejected_candidate_not_next,
        formatPeriodLabel(activePeriod.orEmpty()),
        formatPeriodLabel(expectedNextPeriod(activePeriod)),
    )
    // This mirrors the next-month case with minusMonths: a January activePeriod yields December of
    // the prior year.
    MyPdfsMessageKey.ACTIVATE_REJECTED_CANDIDATE_NOT_CURRENT_MONTH -> stringResource(
        R.string.my_pdfs_msg_activate_rejected_candidate_not_current,
        formatPeriodLabel(activePeriod.orEmpty()),
        formatPeriodLabel(expectedPreviousPeriod(activePeriod)),
    )
}

/** The month after [activePeriod]; falls back to the raw value when it doesn't parse. */
private fun expectedNextPeriod(activePeriod: String?): String =
    activePeriod?.let { runCatching { YearMonth.parse(it).plusMonths(1).toString() }.getOrNull() }
        ?: activePeriod.orEmpty()

/** The month before [activePeriod]; falls back to the raw value when it doesn't parse. */
private fun expectedPreviousPeriod(activePeriod: String?): String =
    activePeriod?.let { runCatching { YearMonth.parse(it).minusMonths(1).toString() }.getOrNull() }
        ?: activePeriod.orEmpty()

/**
 * activation.period is formatted once and inserted into the body string. Dismissing and Cancel
 * both go to onCancel.
 */
@Composable
private fun PastMonthActivationDialog(
    activation: PendingPastMonthActivation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val targetMonth = formatPeriodLabel(activation.period)
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.my_pdfs_past_month_dialog_activate))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.my_pdfs_past_month_dialog_title))
        },
        text = {
            Text(text = stringResource(R.string.my_pdfs_past_month_dialog_body, targetMonth))
        },
    )
}

@Composable
private fun PersonSwitchConfirmationDialog(
    activation: PendingPersonSwitchActivation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // At most two dropped slots are named. With two or more, the two-month body uses slots 0 and
    // 1, so three slots still show only the first two. One slot uses the single-month body; zero
    // also uses it, with an empty period passed to formatPeriodLabel.
    val body = if (activation.droppedSlots.size >= 2) {
        stringResource(
            R.string.my_pdfs_person_switch_dialog_body_two,
            formatPeriodLabel(activation.droppedSlots[0].period),
            formatPeriodLabel(activation.droppedSlots[1].period),
        )
    } else {
        stringResource(
            R.string.my_pdfs_person_switch_dialog_body_one,
            formatPeriodLabel(activation.droppedSlots.firstOrNull()?.period.orEmpty()),
        )
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.my_pdfs_person_switch_dialog_activate))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.my_pdfs_person_switch_dialog_title))
        },
        text = { Text(text = body) },
    )
}

@Composable
private fun DropNextConfirmationDialog(
    activation: PendingThirdMonthActivation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The dropped month is formatted once because both the title and the body use it.
    val droppedMonth = formatPeriodLabel(activation.droppedPeriod)
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.my_pdfs_drop_next_dialog_activate))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = {
            Text(text = stringResource(R.string.my_pdfs_drop_next_dialog_title, droppedMonth))
        },
        text = {
            Text(text = stringResource(R.string.my_pdfs_drop_next_dialog_body, droppedMonth))
        },
    )
}

/** Row status tints (green, blue, amber). */
private val CONFIRMED_ACTIVE_TINT = Color(0xFF2E7D32)
/**
 * These are fixed colours, so they do not change with the MaterialTheme colour scheme (for example
 * in dark mode). They are used only as icon tints in StatusLine, never as text colour.
 */
private val CONFIRMED_NOT_ACTIVE_TINT = Color(0xFF1565C0)
private val NEEDS_CONFIRM_TINT = Color(0xFFF9A825)
