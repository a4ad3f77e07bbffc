/*
 * Loads one stored revision, lets the user filter its employees, and builds a read-only view for
 * the chosen one. The factory wires an AndroidPdfRowLocator into the ViewModel. At construction
 * the ViewModel reads and parses the prepared JSON into a single StateFlow of ViewRevisionUiState.
 * Query and selection handlers then derive new states from the loaded schedule. Selecting an
 * employee builds overlay-adjusted day cells and a norm field, then launches concurrent header and
 * row strip renders under workJob. Each handler that changes the view cancels workJob first.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.pdf.AndroidPdfRowLocator
import com.dalrerex.scheduleapp.data.pdf.PdfRenderOutcome
import com.dalrerex.scheduleapp.data.pdf.PdfRowLocator
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.parseEmployeeDayCells
import com.dalrerex.scheduleapp.domain.revision.toFullWidthCropRegion
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Builds a [ViewRevisionViewModel] with its dependencies wired, for a given saved revision. */
fun viewRevisionViewModelFactory(
    contentResolver: ContentResolver,
    revisionId: String,
    employeeId: String?,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
): ViewModelProvider.Factory = viewModelFactory {
    initializer {
        // The ioDispatcher and fileToUri parameters are not passed here, so their defaults of
        // Dispatchers.IO and Uri.fromFile apply.
        ViewRevisionViewModel(
            AndroidPdfRowLocator(contentResolver),
            revisionId,
            employeeId,
            revisionStore,
            overlayStore,
        )
    }
}

/**
 * Guided, read-only viewer for one revision. Parses the prepared schedule JSON off
 * the main thread, parses only the selected employee's day-cell dates, and renders
 * the header and row source-document strips off the main thread.
 *
 * This ViewModel never re-detects the grid: every crop rect below comes straight
 * from `row_recognition_rect` / `header_recognition_rect` on the artifact, via
 * [toFullWidthCropRegion].
 */
class ViewRevisionViewModel(
    private val locator: PdfRowLocator,
    private val revisionId: String,
    private val initialEmployeeId: String?,
    private val revisionStore: LocalRevisionStore,
    private val overlayStore: ReviewOverlayStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Converts the stored PDF file into a URI the renderer can open.
    private val fileToUri: (File) -> Uri = { Uri.fromFile(it) },
) : ViewModel() {
    // Holds the one screen state; every handler and render coroutine writes here, and the renders
    // use update so their partial changes merge atomically.
    private val _state = MutableStateFlow(ViewRevisionUiState())
    val state: StateFlow<ViewRevisionUiState> = _state.asStateFlow()

    /** URI of the locally stored source PDF for this revision, if any. */
    private var pdfUri: Uri? = null

    /** In-flight render work for the selected employee; cancelled on a new query,
     *  a new selection, or a return to search. */
    private var workJob: Job? = null

    init {
        // Loading begins as soon as the ViewModel exists, so the state stays LOADING until load()
        // finishes. Query and selection calls made before then see a null schedule.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // A missing JSON file stops loading before the PDF is looked up, so pdfUri stays null.
        val json = revisionStore.jsonFile(revisionId)
        if (json == null) {
            _state.update {
                it.copy(
                    stage = ViewRevisionStage.PARSE_ERROR,
                    loadError = "This revision is not fully stored on this device.",
                )
            }
            return
        }
        val pdf = revisionStore.pdfFile(revisionId)
        // Set before parsing; when null, later selections show only the day table and never start
        // a render.
        pdfUri = pdf?.let(fileToUri)
        val rawJson = withContext(ioDispatcher) {
            // runCatching turns any read exception into null, so an unreadable file becomes a
            // PARSE_ERROR message instead of a crash.
            runCatching { json.readText() }.getOrNull()
        }
        if (rawJson == null) {
            _state.update {
                it.copy(
                    stage = ViewRevisionStage.PARSE_ERROR,
                    loadError = "The prepared schedule file could not be read.",
                )
            }
            return
        }
        // A Parsed result moves to employee search, while Malformed shows the parser's reason text
        // as the load error.
        when (val result = PreparedDataParser.parse(rawJson)) {
            is PreparedDataParseResult.Parsed -> {
                _state.update {
                    it.copy(
                        stage = ViewRevisionStage.EMPLOYEE_SEARCH,
                        schedule = result.schedule,
                        hasSourceDocument = pdf != null,
                    )
                }
                // Open the requested employee directly when one was passed in.
                val initial = initialEmployeeId?.let { id ->
                    result.schedule.employees.firstOrNull { it.employee_id == id }
                }
                // This runs only after the schedule is stored in state, because onEmployeeSelected
                // reads page_grids from it. An id with no matching employee simply leaves the
                // screen in search.
                if (initial != null) {
                    onEmployeeSelected(initial)
                }
            }
            is PreparedDataParseResult.Malformed -> _state.update {
                it.copy(stage = ViewRevisionStage.PARSE_ERROR, loadError = result.reason)
            }
        }
    }

    /**
     * Filters the already-loaded employee list by [query], ignoring case. Never
     * reparses, re-renders, or triggers any PDF work.
     */
    fun onQueryChanged(query: String) {
        // Cancels any strip render so it stops before writing bitmaps into the search state built
        // below.
        workJob?.cancel()
        val schedule = _state.value.schedule
        // A blank query such as "  " yields no results rather than every employee. The query "an"
        // would match both "Anna" and "Jan" because case is ignored.
        val results = if (schedule == null || query.isBlank()) {
            emptyList()
        } else {
            schedule.employees.filter { employee ->
                employee.display_name_raw.contains(query, ignoreCase = true)
            }
        }
        // Builds a fresh state instead of copying, so the selection, days, crops, bitmaps, errors
        // and loadError all reset to their defaults.
        _state.value = ViewRevisionUiState(
            stage = ViewRevisionStage.EMPLOYEE_SEARCH,
            schedule = schedule,
            hasSourceDocument = _state.value.hasSourceDocument,
            query = query,
            searchResults = results,
        )
    }

    /** Returns from an open viewer back to employee search, clearing the prior
     *  artifact/view; this never regenerates or modifies the stored schedule. */
    fun onReturnToSearch() {
        workJob?.cancel()
        val current = _state.value
        // Keeps the query and its results so the search list reappears as the user left it.
        _state.value = ViewRevisionUiState(
            stage = ViewRevisionStage.EMPLOYEE_SEARCH,
            schedule = current.schedule,
            hasSourceDocument = current.hasSourceDocument,
            query = current.query,
            searchResults = current.searchResults,
        )
    }

    /**
     * Opens the employee-specific view for [employee]: parses this employee's
     * day-cell dates, applies any saved review overlay, then renders the header and
     * row strips off the main thread when the source PDF is stored.
     */
    fun onEmployeeSelected(employee: PreparedEmployeeDto) {
        workJob?.cancel()
        val schedule = _state.value.schedule
        // A failed parse keeps its exception, whose message is shown below. The fixed text is used
        // only when that message is null.
        val parsed = parseDayCells(employee)
        // The overlay is applied only when parsing succeeded, so days is null exactly on the
        // failure path.
        val days = parsed.getOrNull()?.let { applyOverlay(employee.employee_id, it) }
        if (days == null) {
            // Every view field is cleared so no cells, crops or strips from a previously selected
            // employee remain on screen.
            _state.update {
                it.copy(
                    stage = ViewRevisionStage.EMPLOYEE_DATA_ERROR,
                    selectedEmployee = employee,
                    employeeDataError = parsed.exceptionOrNull()?.message
                        ?: "This employee's day-cell dates could not be parsed.",
                    days = emptyList(),
                    headerCrop = null,
                    rowCrop = null,
                    headerStripBitmap = null,
                    headerStripLoading = false,
                    headerStripError = null,
                    stripBitmap = null,
                    stripLoading = false,
                    stripError = null,
                    norm = null,
                )
            }
            return
        }
        // The norm text comes from the schedule as a whole. Only the overlay resolution is looked
        // up per employee.
        val normField = buildNormField(employee.employee_id)
        val uri = pdfUri
        if (uri == null) {
            // Without a stored PDF the viewer shows the table alone, and both loading flags are
            // false so the UI does not wait for strips.
            _state.update {
                it.copy(
                    stage = ViewRevisionStage.VIEWING,
                    selectedEmployee = employee,
                    employeeDataError = null,
                    days = days,
                    headerCrop = null,
                    rowCrop = null,
                    headerStripBitmap = null,
                    headerStripLoading = false,
                    headerStripError = null,
                    stripBitmap = null,
                    stripLoading = false,
                    stripError = null,
                    norm = normField,
                )
            }
            return
        }
        // The locator receives page_index plus one, so index 0 becomes page 1.
        val pageNumber = employee.page_index + 1
        // The header rect is found by matching the employee's grid_id in page_grids. A missing
        // grid, a missing rect or a null schedule gives null, which renderHeader reports as an
        // error.
        val headerCrop = schedule?.page_grids
            ?.firstOrNull { it.grid_id == employee.grid_id }
            ?.header_recognition_rect
            ?.let { it.toFullWidthCropRegion() }
        val rowCrop = employee.row_recognition_rect.toFullWidthCropRegion()
        // Both loading flags are set before the renders start, so the UI shows progress until each
        // coroutine clears its own flag.
        _state.update {
            it.copy(
                stage = ViewRevisionStage.VIEWING,
                selectedEmployee = employee,
                employeeDataError = null,
                days = days,
                headerCrop = headerCrop,
                rowCrop = rowCrop,
                headerStripBitmap = null,
                headerStripLoading = true,
                headerStripError = null,
                stripBitmap = null,
                stripLoading = true,
                stripError = null,
                norm = normField,
            )
        }
        // coroutineScope makes workJob finish only after both children finish, and cancelling
        // workJob cancels both renders. Each child updates only its own strip fields, so the two
        // results never overwrite each other.
        workJob = viewModelScope.launch {
            coroutineScope {
                launch { renderRow(uri, pageNumber, rowCrop) }
                launch { renderHeader(uri, pageNumber, headerCrop) }
            }
        }
    }

    private fun applyOverlay(employeeId: String, days: List<ViewDayCell>): List<ViewDayCell> {
        // With no overlay saved for this revision and employee, the parsed days are returned as
        // they are.
        val overlay = overlayStore.get(revisionId, employeeId) ?: return days
        return days.map { cell ->
            val resolution = overlay.resolutions[cell.date.toString()]
            if (resolution != null) cell.copy(resolution = resolution) else cell
        }
    }

    // A schedule without a norm yields state "ABSENT" and empty raw text, so a ViewNormField is
    // always produced.
    private fun buildNormField(employeeId: String): ViewNormField {
        val norm = _state.value.schedule?.norm
        val field = ViewNormField(
            norm?.state ?: "ABSENT",
            norm?.raw_text ?: "",
        )
        val normResolution = overlayStore.get(revisionId, employeeId)?.normResolution
        return if (normResolution != null) field.copy(resolution = normResolution) else field
    }

    // Result.map converts only successful output into UI cells. A failure passes through unchanged
    // to onEmployeeSelected.
    private fun parseDayCells(employee: PreparedEmployeeDto): Result<List<ViewDayCell>> =
        parseEmployeeDayCells(employee).map { cells ->
            cells.map { cell ->
                ViewDayCell(cell.date, cell.dayOfMonth, cell.weekdayLabel, cell.isBlank, cell.rawText)
            }
        }

    private suspend fun renderHeader(uri: Uri, pageNumber: Int, cropRegion: CropRegion?) {
        // A null header crop skips rendering and reports the missing header position. The row
        // strip is unaffected.
        if (cropRegion == null) {
            _state.update {
                it.copy(
                    headerStripLoading = false,
                    headerStripError = "The date header position could not be determined for this page.",
                )
            }
            return
        }
        // The renderer gets the one-based page, the full-width crop and the width cap. Rendered
        // stores the bitmap, and Unavailable stores the renderer's message as the header error.
        when (val outcome = locator.renderRegion(uri, pageNumber, cropRegion, MAX_STRIP_WIDTH_PX)) {
            is PdfRenderOutcome.Rendered -> _state.update {
                it.copy(headerStripBitmap = outcome.bitmap, headerStripLoading = false, headerStripError = null)
            }
            is PdfRenderOutcome.Unavailable -> _state.update {
                it.copy(headerStripLoading = false, headerStripError = outcome.message)
            }
        }
    }

    private suspend fun renderRow(uri: Uri, pageNumber: Int, cropRegion: CropRegion) {
        // No null check is needed because the row crop always comes from the employee's own
        // row_recognition_rect.
        when (val outcome = locator.renderRegion(uri, pageNumber, cropRegion, MAX_STRIP_WIDTH_PX)) {
            is PdfRenderOutcome.Rendered -> _state.update {
                it.copy(stripBitmap = outcome.bitmap, stripLoading = false, stripError = null)
            }
            is PdfRenderOutcome.Unavailable -> _state.update {
                it.copy(stripLoading = false, stripError = outcome.message)
            }
        }
    }

    private companion object {
        /** Maximum strip width passed to the renderer. */
        const val MAX_STRIP_WIDTH_PX = 1_600
    }
}
