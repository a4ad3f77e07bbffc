/*
 * Shows one stored revision read-only: the route builds file-backed revision and overlay stores
 * plus a view model for the revision/employee pair, and the screen renders whatever state that
 * view model publishes. The screen branches on the state's stage: loading or a parse error replace
 * everything below the back button, and every other stage shows the employee search, optionally
 * followed by an employee-error panel or the viewing section. User actions (typing, picking a
 * result, changing employee) go back through view model callbacks, and the UI only reflects their
 * effect once new state arrives. In the viewing section the original PDF crops and the prepared
 * day cells sit in two horizontal scrollers whose positions are mirrored into each other.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import java.io.File

// ============================================================================
// ViewRevisionScreen
//
// Read-only view of a stored revision: employee search, the original PDF
// crops for the selected employee, and the prepared day cells and norm.
// ============================================================================

private const val MAX_VIEW_SEARCH_RESULTS_SHOWN = 30

/**
 * Route entry point: builds the local stores and the [ViewRevisionViewModel]
 * for one revision/employee pair, then shows [ViewRevisionScreen].
 */
@Composable
fun ViewRevisionRoute(
    revisionId: String,
    employeeId: String?,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    val applicationContext = context.applicationContext
    // Both stores are remembered without keys, so each is built once for this route's place in
    // composition and reused on recomposition; their directories sit under the application's
    // private files dir.
    val revisionStore: LocalRevisionStore = remember {
        FileRevisionStore(File(applicationContext.filesDir, "revision_store"))
    }
    val reviewOverlayStore: ReviewOverlayStore = remember {
        FileReviewOverlayStore(File(applicationContext.filesDir, "review_overlay"))
    }
    // Keyed per revision/employee pair so each pair gets its own view model.
    val viewModel: ViewRevisionViewModel = viewModel(
        key = "$revisionId/$employeeId",
        factory = remember(revisionId, employeeId) {
            // The factory is rebuilt only when the pair changes, and the view model framework only
            // calls it when no instance exists yet for the key, so a recomposition with the same
            // pair keeps the existing view model and its state.
            viewRevisionViewModelFactory(
                contentResolver = contentResolver,
                revisionId = revisionId,
                employeeId = employeeId,
                revisionStore = revisionStore,
                overlayStore = reviewOverlayStore,
            )
        },
    )
    ViewRevisionScreen(viewModel = viewModel, modifier = modifier, onBack = onBack)
}

@Composable
fun ViewRevisionScreen(
    viewModel: ViewRevisionViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is picked up on return.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // The whole screen scrolls vertically; the horizontal scrollers further down nest inside it
    // because their axis differs.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.view_revision_title), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.view_revision_explanation),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = onBack, modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.back))
        }
        Spacer(Modifier.padding(top = 8.dp))

        // LOADING and PARSE_ERROR hide the search field entirely; any other stage falls into the
        // else branch and gets the search section.
        when (uiState.stage) {
            ViewRevisionStage.LOADING -> ViewLoadingLine(stringResource(R.string.view_revision_loading))
            ViewRevisionStage.PARSE_ERROR -> Text(
                "${stringResource(R.string.view_revision_parse_error_prefix)} ${uiState.loadError}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            else -> {
                ViewSearchSection(
                    uiState = uiState,
                    onQueryChanged = viewModel::onQueryChanged,
                    onEmployeeSelected = viewModel::onEmployeeSelected,
                )
                // Only EMPLOYEE_DATA_ERROR and VIEWING add content under the search results; every
                // other stage reaching here shows the search alone.
                when (uiState.stage) {
                    ViewRevisionStage.EMPLOYEE_DATA_ERROR -> ViewEmployeeDataErrorSection(
                        uiState = uiState,
                        onChangeEmployee = viewModel::onReturnToSearch,
                    )
                    ViewRevisionStage.VIEWING -> ViewingSection(
                        uiState = uiState,
                        onChangeEmployee = viewModel::onReturnToSearch,
                    )
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun ViewSearchSection(
    uiState: ViewRevisionUiState,
    onQueryChanged: (String) -> Unit,
    onEmployeeSelected: (PreparedEmployeeDto) -> Unit,
) {
    // The field is controlled: its text is uiState.query, so a keystroke appears only after the
    // view model has stored it and re-emitted state.
    OutlinedTextField(
        value = uiState.query,
        onValueChange = onQueryChanged,
        label = { Text(stringResource(R.string.search)) },
        modifier = Modifier.fillMaxWidth(),
    )
    // Nothing is listed until a query is typed; an empty result gets an explicit message.
    when {
        // isBlank also covers whitespace, so a query of three spaces lists nothing and shows no
        // "no matches" message.
        uiState.query.isBlank() -> Unit
        uiState.searchResults.isEmpty() -> Text(
            "${stringResource(R.string.view_revision_no_matches_prefix)} \"${uiState.query}\".",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A single match is drawn directly, without the cap applied in the else branch.
        uiState.searchResults.size == 1 -> {
            val only = uiState.searchResults.first()
            Column(modifier = Modifier.padding(top = 4.dp)) {
                ViewEmployeeResultRow(only) { onEmployeeSelected(only) }
            }
        }
        else -> {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                // The list is capped without any indication: with 45 matches, rows 1 to 30 are
                // drawn and the other 15 are not reachable until the query narrows.
                uiState.searchResults.take(MAX_VIEW_SEARCH_RESULTS_SHOWN).forEach { employee ->
                    ViewEmployeeResultRow(employee) { onEmployeeSelected(employee) }
                }
            }
        }
    }
}

@Composable
private fun ViewEmployeeResultRow(employee: PreparedEmployeeDto, onClick: () -> Unit) {
    // The name takes weight 1f, so long names wrap within the remaining width while the select
    // button keeps its natural size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = employee.display_name_raw,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Button(onClick = onClick) {
            Text(stringResource(R.string.view_revision_select_employee))
        }
    }
}

@Composable
private fun ViewEmployeeDataErrorSection(
    uiState: ViewRevisionUiState,
    onChangeEmployee: () -> Unit,
) {
    // Reached when the selected employee's data could not be used; the search field stays above,
    // and the button returns the view model to search.
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text(
            "${stringResource(R.string.view_revision_invalid_prefix)} ${uiState.employeeDataError}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.padding(top = 4.dp))
        OutlinedButton(onClick = onChangeEmployee) {
            Text(stringResource(R.string.change_employee))
        }
    }
}

@Composable
private fun ViewingSection(
    uiState: ViewRevisionUiState,
    onChangeEmployee: () -> Unit,
) {
    // Even in the VIEWING stage nothing is drawn under the search if no employee is selected.
    val employee = uiState.selectedEmployee ?: return
    // The PDF strip and the day cells scroll horizontally on their own;
    // each one's scroll position is copied into the other to keep them together.
    val pdfScrollState = rememberScrollState()
    val daysScrollState = rememberScrollState()
    // snapshotFlow emits only when the read value changes, so after one row copies a position into
    // the other, the echoed value equals the one already held and the loop stops there.
    LaunchedEffect(pdfScrollState, daysScrollState) {
        snapshotFlow { pdfScrollState.value }.collect { value ->
            if (daysScrollState.maxValue > 0 && value <= daysScrollState.maxValue) {
                daysScrollState.scrollTo(value)
            }
        }
    }
    // Mirror of the effect above in the opposite direction; when there is no source document the
    // PDF strip never has a scroll range, so this guard keeps the days row from driving it.
    LaunchedEffect(pdfScrollState, daysScrollState) {
        snapshotFlow { daysScrollState.value }.collect { value ->
            if (pdfScrollState.maxValue > 0 && value <= pdfScrollState.maxValue) {
                pdfScrollState.scrollTo(value)
            }
        }
    }
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text(employee.display_name_raw, style = MaterialTheme.typography.bodyMedium)
        // An absent schedule shows an empty period line rather than hiding it.
        Text(uiState.schedule?.period ?: "", style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.view_revision_original_pdf),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Without a source document only a notice is shown, and pdfScrollState is never attached
        // to a scroller.
        if (!uiState.hasSourceDocument) {
            Text(
                stringResource(R.string.view_revision_no_source_document),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            ViewPdfHeaderAndStrip(uiState = uiState, scrollState = pdfScrollState)
        }
        Text(
            stringResource(R.string.view_revision_prepared_data),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        ViewDayCellsRow(uiState = uiState, scrollState = daysScrollState)
        Text(
            stringResource(R.string.view_revision_norm),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        ViewNormLine(uiState)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onChangeEmployee) {
                Text(stringResource(R.string.change_employee))
            }
        }
    }
}

@Composable
private fun ViewPdfHeaderAndStrip(uiState: ViewRevisionUiState, scrollState: ScrollState) {
    // Header and row crop share one Column inside a single horizontal scroller, so they always
    // move together.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(top = 4.dp),
    ) {
        val headerError = uiState.headerStripError
        val headerBitmap = uiState.headerStripBitmap
        // Branch order sets priority: loading wins over an error, an error over a bitmap, and with
        // none of them set nothing is drawn for the header.
        when {
            uiState.headerStripLoading -> ViewLoadingLine(stringResource(R.string.view_revision_rendering_header))
            // The header error is shown as given, while the row error below gets a localized
            // prefix.
            headerError != null -> Text(headerError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            headerBitmap != null -> Image(
                bitmap = headerBitmap.asImageBitmap(),
                contentDescription = "Rendered original PDF date header",
            )
        }
        val stripError = uiState.stripError
        val stripBitmap = uiState.stripBitmap
        // Same priority as the header: loading, then error, then bitmap.
        when {
            uiState.stripLoading -> ViewLoadingLine(stringResource(R.string.view_revision_rendering_row))
            stripError != null -> Text(
                "${stringResource(R.string.view_revision_render_error_prefix)} $stripError",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            stripBitmap != null -> Image(
                bitmap = stripBitmap.asImageBitmap(),
                contentDescription = "Rendered original PDF row",
            )
        }
    }
}

private val VIEW_DAY_HEADER_STYLE: TextStyle
    @Composable get() = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp, lineHeight = 10.sp)

private val VIEW_DAY_VALUE_STYLE: TextStyle
    @Composable get() = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, lineHeight = 11.sp)

@Composable
private fun ViewDayCellsRow(uiState: ViewRevisionUiState, scrollState: ScrollState) {
    // Each day is a fixed 40.dp column: weekday, day of month, value with provenance marker.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The shown value prefers the resolution's accepted value, then the literal "BLANK" for
        // blank cells, then the raw text; e.g. no resolution, not blank, raw "8" gives "8" with no
        // marker.
        uiState.days.forEach { day ->
            val accepted = day.resolution?.acceptedValue
                ?: if (day.isBlank) "BLANK" else day.rawText
            // Check for a confirmed prepared value, pencil for a value the
            // user picked from the vocabulary or typed freely.
            val marker = when (day.resolution?.provenance) {
                // The when is used as a value, so every provenance plus null must be covered;
                // adding a provenance means adding a branch here.
                DayCellProvenance.PREPARED_CONFIRMED -> "✓"
                DayCellProvenance.USER_SELECTED_FROM_VOCABULARY,
                DayCellProvenance.USER_FREE_TEXT,
                -> "✎"
                null -> ""
            }
            // With fixed widths a 31-day month makes a 1240.dp row, which is why it scrolls
            // horizontally.
            Column(
                modifier = Modifier
                    .width(40.dp)
                    .padding(horizontal = 1.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(day.weekdayLabel, style = VIEW_DAY_HEADER_STYLE)
                Text(day.dayOfMonth.toString(), style = VIEW_DAY_HEADER_STYLE)
                // Value and marker are joined with no space, e.g. "D" confirmed shows "D✓";
                // maxLines = 1 cuts longer values to one line.
                Text(
                    "$accepted$marker",
                    style = VIEW_DAY_VALUE_STYLE,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun ViewNormLine(uiState: ViewRevisionUiState) {
    // With no norm the "norm" heading in the viewing section stays but no value line follows.
    val norm = uiState.norm ?: return
    // Absent is checked before blank, so a missing norm shows the localized not-present text and a
    // blank one the literal "BLANK"; an accepted resolution value overrides both.
    val accepted = norm.resolution?.acceptedValue
        ?: when {
            norm.isAbsent() -> stringResource(R.string.view_revision_norm_not_present)
            norm.isBlank() -> "BLANK"
            else -> norm.rawText
        }
    Text("NORM: $accepted", style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun ViewLoadingLine(label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 8.dp end padding is applied inside the 20.dp size, leaving less than 20.dp of width
        // for the spinner itself.
        CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(end = 8.dp))
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
