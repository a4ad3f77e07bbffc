/*
 * Drives the review of one stored revision against its original PDF. It loads the prepared
 * schedule, lets the user search for and pick an employee, and shows that employee's day cells
 * beside rendered row and header strips of the PDF page. The crops can be adjusted by hand, and
 * single cells can be corrected. Every resolution is written at once to the review overlay store,
 * keyed by revision and employee, so a later selection shows it again. Confirming the match
 * resolves all remaining cells and the norm, then opens an activation prompt. Activation results
 * come back through one dispatcher function, which either finishes the activation or records a
 * pending or blocked state in the single shared UI state flow.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.pdf.AndroidPdfRowLocator
import com.dalrerex.scheduleapp.data.pdf.PdfRenderOutcome
import com.dalrerex.scheduleapp.data.pdf.PdfRowLocator
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.comparison.ComparisonConfirmation
import com.dalrerex.scheduleapp.domain.comparison.CropCalculator
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleActivationPlan
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleActivationPolicy
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleSlotResolver
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.domain.revision.DayCellResolution
import com.dalrerex.scheduleapp.domain.revision.EmployeeReviewOverlay
import com.dalrerex.scheduleapp.domain.revision.NormResolution
import com.dalrerex.scheduleapp.domain.revision.PastMonthActivationCheck
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.SecondSlotRejectionReason
import com.dalrerex.scheduleapp.domain.revision.parseEmployeeDayCells
import com.dalrerex.scheduleapp.domain.revision.toFullWidthCropRegion
import java.io.File
import java.time.Clock
import java.time.LocalDate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Builds the ViewModel factory for one revision. A new AndroidPdfRowLocator is created from the
 * content resolver inside the initializer, so each ViewModel instance gets its own locator. The
 * dispatcher, file-to-Uri function and clock keep their constructor defaults (IO dispatcher,
 * File.toUri and the system default zone clock); tests can supply other values by calling the
 * constructor directly.
 */
fun revisionReviewViewModelFactory(
    contentResolver: ContentResolver,
    revisionId: String,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
    activeScheduleStore: ActiveScheduleStore,
    identityStore: EmployeeIdentityStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
): ViewModelProvider.Factory {
    return viewModelFactory {
        initializer {
            RevisionReviewViewModel(
                locator = AndroidPdfRowLocator(contentResolver),
                revisionId = revisionId,
                revisionStore = revisionStore,
                overlayStore = overlayStore,
                activeScheduleStore = activeScheduleStore,
                identityStore = identityStore,
                effectiveScheduleStore = effectiveScheduleStore,
                rulesDictionaryStore = rulesDictionaryStore,
                scheduleDataChangeTrigger = scheduleDataChangeTrigger,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
            )
        }
    }
}

/**
 * View-model for reviewing a stored revision side by side with its original PDF.
 *
 * Loads the revision's prepared data, its SHA-256 baseline and its original PDF (via an injected file-to-[Uri]
 * resolver), parses the day cells and overlays any stored review resolutions. After match confirmation it asks
 * whether this revision should become the active schedule. Rendering is delegated to [locator].
 */
class RevisionReviewViewModel(
    private val locator: PdfRowLocator,
    internal val revisionId: String,
    internal val revisionStore: LocalRevisionStore,
    internal val overlayStore: ReviewOverlayStore,
    internal val activeScheduleStore: ActiveScheduleStore,
    internal val identityStore: EmployeeIdentityStore,
    internal val effectiveScheduleStore: EffectiveScheduleStore,
    internal val rulesDictionaryStore: RulesDictionaryStore,
    internal val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    internal val dualMonthPreferencesStore: DualMonthPreferencesStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val fileToUri: (File) -> Uri = { it.toUri() },
    internal val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {

    // Single source of truth for the screen. Most handlers use update { copy(...) }, so fields
    // they do not name survive. onQueryChanged and onReturnToSearch instead build a fresh
    // RevisionReviewUiState, which drops selection, crops, bitmaps and activation state.
    private val _state = MutableStateFlow(RevisionReviewUiState())
    val state: StateFlow<RevisionReviewUiState> = _state.asStateFlow()

    // These hashes are read from the revision record during load and copied into every overlay
    // saved by persistOverlay. When the record is missing, both stay as the empty strings set by
    // orEmpty.
    private var jsonSha256: String = ""
    private var pdfSha256: String = ""
    // Set only once load has found both files. Every render entry point either returns early or
    // reports "not available" while this is null.
    private var pdfUri: Uri? = null
    // Handle for the current render work (initial strips, preview or re-render). Each handler that
    // starts new rendering, or enters manual adjustment, cancels it first, so an older render
    // cannot finish after a newer one. Activation coroutines are not stored here and are never
    // cancelled by it.
    private var workJob: Job? = null

    init {
        // Load runs once, when the ViewModel is created. Until it finishes, the state is the
        // default RevisionReviewUiState.
        viewModelScope.launch { load() }
    }

    // Moves the screen from its initial state to either PARSE_ERROR or EMPLOYEE_SEARCH. It only
    // assigns pdfUri, the hashes and the parsed schedule; all later handlers depend on these.
    private suspend fun load() {
        val jsonFile = revisionStore.jsonFile(revisionId)
        val pdfFile = revisionStore.pdfFile(revisionId)
        // Both the prepared JSON and the PDF must exist locally. If either is missing, nothing
        // else is loaded and pdfUri stays null.
        if (jsonFile == null || pdfFile == null) {
            _state.update {
                it.copy(
                    stage = RevisionReviewStage.PARSE_ERROR,
                    loadError = "This revision is not fully stored on this device.",
                )
            }
            return
        }
        pdfUri = fileToUri(pdfFile)
        // A missing record is tolerated: the screen still loads, only the hashes are empty.
        val record = revisionStore.get(revisionId)
        pdfSha256 = record?.pdfSha256.orEmpty()
        jsonSha256 = record?.jsonSha256.orEmpty()
        // The file is read on the IO dispatcher. runCatching turns any read exception into null,
        // which becomes a PARSE_ERROR instead of a crash.
        val text = withContext(ioDispatcher) { runCatching { jsonFile.readText() }.getOrNull() }
        if (text == null) {
            _state.update {
                it.copy(
                    stage = RevisionReviewStage.PARSE_ERROR,
                    loadError = "The prepared schedule file could not be read.",
                )
            }
            return
        }
        // A Malformed result puts the parser's own reason into loadError. A Parsed result opens
        // the search stage, pre-filled with the stored identity's name.
        when (val parsed = PreparedDataParser.parse(text)) {
            is PreparedDataParseResult.Malformed ->
                _state.update { it.copy(stage = RevisionReviewStage.PARSE_ERROR, loadError = parsed.reason) }
            is PreparedDataParseResult.Parsed -> {
                val displayName = identityStore.get()?.employeeDisplayName.orEmpty()
                val matches: List<PreparedEmployeeDto> =
                    if (displayName.isBlank()) {
                        emptyList()
                    } else {
                        // Matching is a case-insensitive substring test on the raw display name.
                        // For example, a stored name "ann" matches "Ann Lee" and "Joanne".
                        parsed.schedule.employees.filter { it.display_name_raw.contains(displayName, ignoreCase = true) }
                    }
                _state.update {
                    it.copy(
                        stage = RevisionReviewStage.EMPLOYEE_SEARCH,
                        schedule = parsed.schedule,
                        query = displayName,
                        searchResults = matches,
                        vocabulary = parsed.schedule.observed_value_vocabulary,
                        currentlyActiveSchedule = ActiveScheduleSlotResolver.resolve(activeScheduleStore.getAll()).current,
                    )
                }
            }
        }
    }

    // Cancels any render and rebuilds the state from defaults. Only schedule, vocabulary and the
    // active schedule carry over, so any selected employee, strips and activation state are
    // cleared. With no schedule yet, or a blank query, the result list is empty.
    fun onQueryChanged(query: String) {
        workJob?.cancel()
        val schedule = _state.value.schedule
        val results: List<PreparedEmployeeDto> =
            if (schedule != null && query.isNotBlank()) {
                schedule.employees.filter { it.display_name_raw.contains(query, ignoreCase = true) }
            } else {
                emptyList()
            }
        _state.value =
            RevisionReviewUiState(
                stage = RevisionReviewStage.EMPLOYEE_SEARCH,
                schedule = schedule,
                query = query,
                searchResults = results,
                vocabulary = _state.value.vocabulary,
                currentlyActiveSchedule = _state.value.currentlyActiveSchedule,
            )
    }

    // Goes back to the employee list. It keeps the last query and its results but discards
    // everything tied to the selected employee, because the state is rebuilt from defaults rather
    // than copied.
    fun onReturnToSearch() {
        workJob?.cancel()
        val current = _state.value
        _state.value =
            RevisionReviewUiState(
                stage = RevisionReviewStage.EMPLOYEE_SEARCH,
                schedule = current.schedule,
                query = current.query,
                searchResults = current.searchResults,
                vocabulary = current.vocabulary,
                currentlyActiveSchedule = current.currentlyActiveSchedule,
            )
    }

    // Selects an employee: it parses their day cells, overlays stored resolutions and, on success,
    // enters COMPARING. It then renders the row and header strips in parallel. Any earlier render
    // is cancelled first, so strips of a previous employee cannot arrive late.
    fun onEmployeeSelected(employee: PreparedEmployeeDto) {
        workJob?.cancel()
        val schedule = _state.value.schedule
        val parsed = parseDayCells(employee)
        val overlaid = parsed.getOrNull()?.let { applyOverlay(employee.employee_id, it) }
        // applyOverlay never returns null, so null here means the day-cell parse failed. The error
        // screen then shows the parse exception's message, or a generic one when the exception has
        // no message.
        if (overlaid == null) {
            _state.update {
                it.copy(
                    stage = RevisionReviewStage.EMPLOYEE_DATA_ERROR,
                    selectedEmployee = employee,
                    employeeDataError =
                        parsed.exceptionOrNull()?.message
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
                    confirmation = ComparisonConfirmation.NotConfirmed,
                    norm = null,
                    activation = ActivationState.NotActivated,
                )
            }
            return
        }

        // page_index is zero-based; the locator is passed page_index + 1. For example, page_index
        // 2 renders page 3.
        val page = employee.page_index + 1
        // The header crop comes from the page grid whose grid_id matches the employee's. It is
        // null when no grid matches or the grid has no header rectangle, and renderHeader then
        // reports that the header could not be placed.
        val headerCrop =
            schedule
                ?.page_grids
                ?.firstOrNull { it.grid_id == employee.grid_id }
                ?.header_recognition_rect
                ?.let { rect -> rect.toFullWidthCropRegion() }
        val rowCrop = employee.row_recognition_rect.toFullWidthCropRegion()
        // Called before the state update below. It reads the schedule already present in the
        // state, not the new selection.
        val norm = buildNormField(employee.employee_id)
        _state.update {
            it.copy(
                stage = RevisionReviewStage.COMPARING,
                selectedEmployee = employee,
                employeeDataError = null,
                days = overlaid,
                headerCrop = headerCrop,
                rowCrop = rowCrop,
                headerStripBitmap = null,
                headerStripLoading = true,
                headerStripError = null,
                stripBitmap = null,
                stripLoading = true,
                stripError = null,
                manualTarget = ManualCropTarget.ROW,
                manualCenterY = 0.5f,
                manualHeightFraction = 0.03f,
                correctingDate = null,
                correctionFreeText = "",
                confirmation = ComparisonConfirmation.NotConfirmed,
                norm = norm,
                activation = ActivationState.NotActivated,
            )
        }
        val uri = pdfUri
        // Without a PDF Uri, both strips stop loading and show the same error. No job is started.
        if (uri == null) {
            _state.update {
                it.copy(
                    stripLoading = false,
                    headerStripLoading = false,
                    stripError = "The original PDF is not available.",
                    headerStripError = "The original PDF is not available.",
                )
            }
            return
        }
        workJob =
            viewModelScope.launch {
                // coroutineScope makes workJob cover both child renders, so one cancel stops the
                // row and the header together. Each child writes only its own strip fields.
                coroutineScope {
                    launch { RenderRowCrop(this@RevisionReviewViewModel, uri, page, rowCrop)() }
                    launch { renderHeader(uri, page, headerCrop) }
                }
            }
    }

    // Manual adjustment can start only from COMPARING; calls in any other stage are ignored.
    // Cancelling workJob here is why a strip still loading must be rendered again later, by the
    // confirm or cancel handlers.
    private fun beginManualAdjustment(target: ManualCropTarget) {
        if (_state.value.stage == RevisionReviewStage.COMPARING) {
            workJob?.cancel()
            _state.update {
                it.copy(
                    stage = RevisionReviewStage.ADJUSTING_CROP,
                    manualTarget = target,
                    manualCenterY = 0.5f,
                    manualHeightFraction = 0.03f,
                )
            }
        }
    }

    /** Starts manual adjustment of the ROW crop. */
    fun onAdjustRowCrop() {
        beginManualAdjustment(ManualCropTarget.ROW)
    }

    /** Starts manual adjustment of the HEADER crop. */
    fun onAdjustHeaderCrop() {
        beginManualAdjustment(ManualCropTarget.HEADER)
    }

    // Clamps the control values before storing them. A centre of 1.2 becomes 1.0, and a height of
    // 0 becomes 0.005, so the crop never collapses to nothing.
    fun onManualPositionChanged(
        centerY: Float,
        heightFraction: Float,
    ) {
        _state.update {
            it.copy(
                manualCenterY = centerY.coerceIn(0f, 1f),
                manualHeightFraction = heightFraction.coerceIn(0.005f, 1f),
            )
        }
    }

    // Renders the pending manual crop into the targeted strip without leaving ADJUSTING_CROP, so
    // the user can check it before confirming. It does nothing before load has set pdfUri or when
    // no employee is selected.
    fun onManualPreview() {
        val current = _state.value
        val uri = pdfUri ?: return
        val employee = current.selectedEmployee ?: return
        // The crop region comes from the current centre and height fraction through
        // CropCalculator.manual. Confirm repeats the same computation, so a confirmed crop matches
        // the last values the user set.
        val region = CropCalculator.manual(current.manualCenterY, current.manualHeightFraction)
        val page = employee.page_index + 1
        workJob?.cancel()
        workJob =
            viewModelScope.launch {
                when (current.manualTarget) {
                    ManualCropTarget.ROW -> renderRow(uri, page, region)
                    ManualCropTarget.HEADER -> renderHeader(uri, page, region)
                }
            }
    }

    // Commits the manual crop to the targeted strip, returns to COMPARING and marks only that
    // strip as loading. The snapshot in current is taken before the update, so its loading flags
    // describe the strips as they were while adjusting.
    fun onConfirmManualCrop() {
        val current = _state.value
        val uri = pdfUri ?: return
        val employee = current.selectedEmployee ?: return
        val region = CropCalculator.manual(current.manualCenterY, current.manualHeightFraction)
        val page = employee.page_index + 1
        workJob?.cancel()
        when (current.manualTarget) {
            ManualCropTarget.ROW -> _state.update {
                it.copy(
                    stage = RevisionReviewStage.COMPARING,
                    rowCrop = region,
                    stripLoading = true,
                    stripError = null,
                )
            }
            ManualCropTarget.HEADER -> _state.update {
                it.copy(
                    stage = RevisionReviewStage.COMPARING,
                    headerCrop = region,
                    headerStripLoading = true,
                    headerStripError = null,
                )
            }
        }
        workJob =
            viewModelScope.launch {
                // A strip still loading lost its render when adjustment began; the other one is
                // rendered again from its own crop.
                when (current.manualTarget) {
                    ManualCropTarget.ROW -> if (current.headerStripLoading) launch { renderHeader(uri, page, current.headerCrop) }
                    ManualCropTarget.HEADER -> if (current.stripLoading) current.rowCrop?.let { launch { renderRow(uri, page, it) } }
                }
                // Runs after the other strip's re-render has been launched as a child, so both
                // proceed in parallel under the same workJob.
                ConfirmManualCrop(current, this@RevisionReviewViewModel, uri, page, region)()
            }
    }

    // Leaves adjustment without changing either crop. The stage is switched first, even when the
    // early returns below then skip any re-render.
    fun onCancelManualAdjustment() {
        _state.update { it.copy(stage = RevisionReviewStage.COMPARING) }
        // Strips still loading lost their render when adjustment began; they are rendered again
        // from their crops.
        val current = _state.value
        val uri = pdfUri ?: return
        val page = (current.selectedEmployee ?: return).page_index + 1
        // Nothing was interrupted, so the existing workJob, such as a running preview, is left
        // alone.
        if (!current.stripLoading && !current.headerStripLoading) return
        workJob?.cancel()
        workJob =
            viewModelScope.launch {
                if (current.stripLoading) current.rowCrop?.let { launch { renderRow(uri, page, it) } }
                if (current.headerStripLoading) launch { renderHeader(uri, page, current.headerCrop) }
            }
    }

    // Stored resolutions are looked up by the cell date's ISO-8601 string, which is the same key
    // persistOverlay writes. Cells without an entry, and all cells when no overlay exists, are
    // returned unchanged.
    private fun applyOverlay(
        employeeId: String,
        days: List<ReviewDayCell>,
    ): List<ReviewDayCell> {
        val overlay = overlayStore.get(revisionId, employeeId) ?: return days
        return days.map { day ->
            val resolution = overlay.resolutions[day.date.toString()]
            if (resolution != null) day.copy(resolution = resolution) else day
        }
    }

    // The norm's state and raw text come from the prepared schedule and default to "ABSENT" and
    // empty text when it has none. A norm resolution stored for this revision and employee is
    // added on top.
    private fun buildNormField(employeeId: String): ReviewNormField {
        val prepared = _state.value.schedule?.norm
        val base = ReviewNormField(state = prepared?.state ?: "ABSENT", rawText = prepared?.raw_text ?: "")
        val overlay = overlayStore.get(revisionId, employeeId)
        return if (overlay?.normResolution != null) base.copy(resolution = overlay.normResolution) else base
    }

    // Converts the domain cells into ReviewDayCell values without resolutions. Any parse failure
    // stays inside the Result, for onEmployeeSelected to report.
    private fun parseDayCells(employee: PreparedEmployeeDto): Result<List<ReviewDayCell>> =
        parseEmployeeDayCells(employee).map { cells ->
            cells.map { cell ->
                ReviewDayCell(
                    date = cell.date,
                    dayOfMonth = cell.dayOfMonth,
                    weekdayLabel = cell.weekdayLabel,
                    isBlank = cell.isBlank,
                    rawText = cell.rawText,
                )
            }
        }

    // Both outcomes clear stripLoading. A successful render also clears any old error, while an
    // unavailable one records the locator's message.
    internal suspend fun renderRow(
        uri: Uri,
        page: Int,
        region: CropRegion,
    ) {
        when (val outcome = locator.renderRegion(uri, page, region, MAX_STRIP_WIDTH_PX)) {
            is PdfRenderOutcome.Rendered ->
                _state.update { it.copy(stripBitmap = outcome.bitmap, stripError = null, stripLoading = false) }
            is PdfRenderOutcome.Unavailable ->
                _state.update { it.copy(stripError = outcome.message, stripLoading = false) }
        }
    }

    // A null region is reported as an error without calling the locator. It is the only way a
    // header without a known position ends its loading state.
    internal suspend fun renderHeader(
        uri: Uri,
        page: Int,
        region: CropRegion?,
    ) {
        if (region == null) {
            _state.update {
                it.copy(
                    headerStripError = "The date header position could not be determined for this page.",
                    headerStripLoading = false,
                )
            }
            return
        }
        when (val outcome = locator.renderRegion(uri, page, region, MAX_STRIP_WIDTH_PX)) {
            is PdfRenderOutcome.Rendered ->
                _state.update { it.copy(headerStripBitmap = outcome.bitmap, headerStripError = null, headerStripLoading = false) }
            is PdfRenderOutcome.Unavailable ->
                _state.update { it.copy(headerStripError = outcome.message, headerStripLoading = false) }
        }
    }

    // ------------------------------------------------------------------
    // Match confirmation and activation prompt
    // ------------------------------------------------------------------

    fun onMatchesConfirmed() {
        // Requires a selected employee, a schedule and a norm field; the norm field is set only by
        // onEmployeeSelected. Otherwise the call does nothing.
        val cur = _state.value
        val employee = cur.selectedEmployee ?: return
        val schedule = cur.schedule ?: return
        val prepared = cur.norm ?: return
        // Cells the user already resolved keep their resolution. Every other cell is accepted as
        // its prepared raw text with PREPARED_CONFIRMED provenance, so after this step every day
        // carries a resolution.
        val resolvedDays =
            cur.days.map { day ->
                if (day.resolution != null) {
                    day
                } else {
                    day.copy(
                        resolution =
                            DayCellResolution(
                                date = day.date.toString(),
                                originalValue = day.rawText,
                                acceptedValue = day.rawText,
                                provenance = DayCellProvenance.PREPARED_CONFIRMED,
                            ),
                    )
                }
            }
        val resolvedNorm =
            prepared.resolution
                ?: NormResolution(
                    originalValue = prepared.rawText,
                    acceptedValue = prepared.rawText,
                    provenance = DayCellProvenance.PREPARED_CONFIRMED,
                )
        // The norm resolution is passed explicitly, because the default argument would read the
        // state before the update below stores resolvedNorm.
        persistOverlay(employee.employee_id, resolvedDays, resolvedNorm)
        val identity = identityStore.get()
        // A person switch is flagged only when a stored identity exists and its name differs
        // exactly, case included, from the selected raw display name. With no stored identity
        // there is never a switch.
        val personSwitch = identity != null && identity.employeeDisplayName != employee.display_name_raw
        val plan =
            ActiveScheduleActivationPolicy.resolve(
                dualMonthEnabled = dualMonthPreferencesStore.get().enabled,
                activeSchedules = activeScheduleStore.getAll(),
                candidateRevisionId = revisionId,
                candidateEmployeeId = employee.employee_id,
                candidatePeriod = schedule.period,
                clock = clock,
                candidateEmployeeDisplayName = employee.display_name_raw,
            )
        // The plan is used here only to list the slots a person switch would drop. Any other plan
        // variant yields an empty list.
        val droppedSlots =
            (plan as? ActiveScheduleActivationPlan.RequiresConfirmationPersonSwitch)?.droppedSlots
                ?: emptyList()
        _state.update {
            it.copy(
                days = resolvedDays,
                norm = prepared.copy(resolution = resolvedNorm),
                confirmation =
                    ComparisonConfirmation.Matches(employeeDisplayName = employee.display_name_raw),
                activation =
                    ActivationState.Prompting(
                        employeeDisplayName = employee.display_name_raw,
                        period = schedule.period,
                        identityMismatch = personSwitch,
                        previousIdentityName = identity?.employeeDisplayName,
                        isPastMonth = PastMonthActivationCheck.isPast(schedule.period, clock),
                        personSwitchDroppedPeriods = droppedSlots.map { slot -> slot.period },
                    ),
            )
        }
    }

    // ------------------------------------------------------------------
    // Correction sheet
    // ------------------------------------------------------------------

    fun onDayCellTapped(date: LocalDate) {
        if (_state.value.stage == RevisionReviewStage.COMPARING) {
            _state.update { it.copy(correctingDate = date, correctionFreeText = "") }
        }
    }

    fun onDismissCorrection() {
        _state.update { it.copy(correctingDate = null, correctionFreeText = "") }
    }

    fun onFreeTextChanged(text: String) {
        _state.update { it.copy(correctionFreeText = text) }
    }

    /** Resolves the open cell to its prepared value as shown. */
    fun onConfirmAsShown() {
        val cell = correctingDay() ?: return
        resolveAndClose(cell, cell.rawText, DayCellProvenance.PREPARED_CONFIRMED)
    }

    /** Resolves the open cell to a specific imported vocabulary value. */
    fun onSelectVocabularyValue(rawText: String) {
        val cell = correctingDay() ?: return
        resolveAndClose(cell, rawText, DayCellProvenance.USER_SELECTED_FROM_VOCABULARY)
    }

    /** Resolves the open cell to the trimmed free text; blank text is ignored. */
    fun onSubmitFreeText() {
        val cell = correctingDay() ?: return
        val text = _state.value.correctionFreeText.trim()
        if (text.isEmpty()) return
        resolveAndClose(cell, text, DayCellProvenance.USER_FREE_TEXT)
    }

    // Returns null when no sheet is open or the open date is not in the current days, and every
    // resolve action then does nothing.
    private fun correctingDay(): ReviewDayCell? =
        _state.value.let { current ->
            current.correctingDate?.let { date -> current.days.firstOrNull { it.date == date } }
        }

    // Replaces only the matching date's resolution and saves the whole overlay, then closes the
    // sheet. Persistence happens before the state update, so the stored overlay and the screen
    // hold the same days.
    private fun resolveAndClose(
        day: ReviewDayCell,
        acceptedValue: String,
        provenance: DayCellProvenance,
    ) {
        val employeeId = _state.value.selectedEmployee?.employee_id ?: return
        val resolution =
            DayCellResolution(
                date = day.date.toString(),
                originalValue = day.rawText,
                acceptedValue = acceptedValue,
                provenance = provenance,
            )
        val updatedDays =
            _state.value.days.map { if (it.date == day.date) it.copy(resolution = resolution) else it }
        persistOverlay(employeeId, updatedDays)
        _state.update {
            it.copy(days = updatedDays, correctingDate = null, correctionFreeText = "")
        }
    }

    // Saves the full overlay each time, not a delta. Only resolved cells are written, keyed by ISO
    // date string. The norm resolution defaults to the one in the current state, so a cell
    // correction keeps an earlier norm decision.
    private fun persistOverlay(
        employeeId: String,
        days: List<ReviewDayCell>,
        normResolution: NormResolution? = _state.value.norm?.resolution,
    ) {
        val resolutions =
            days.mapNotNull { day -> day.resolution?.let { day.date.toString() to it } }.toMap()
        overlayStore.save(
            EmployeeReviewOverlay(
                revisionId = revisionId,
                pdfSha256 = pdfSha256,
                jsonSha256 = jsonSha256,
                employeeId = employeeId,
                resolutions = resolutions,
                normResolution = normResolution,
            ),
        )
    }

    // Acts only while the prompt is open. The dual-month flag and the activation attempt both run
    // on the IO dispatcher, and their result is applied afterwards in viewModelScope.
    fun onActivatePromptConfirmed() {
        val cur = _state.value
        val employee = cur.selectedEmployee ?: return
        if (cur.activation !is ActivationState.Prompting) return
        // This job is not stored in workJob, so a later search or crop action does not cancel an
        // activation that is already running.
        viewModelScope.launch {
            val dualMonthEnabled = withContext(ioDispatcher) { DualMonthEnabled(this@RevisionReviewViewModel)() }
            val result =
                withContext(ioDispatcher) {
                    PromptedActivation(this@RevisionReviewViewModel, employee, dualMonthEnabled)()
                }
            applyActivateResult(result)
        }
    }

    /**
     * Applies the outcome of an activation attempt. A person switch is confirmed and retried once; a pending
     * next-month drop is held for confirmation; every other outcome that isn't an activation is reported as a
     * blocked or failed activation.
     */
    private suspend fun applyActivateResult(result: ActivateResult) {
        when (result) {
            is ActivateResult.Activated -> finishActivation(result)
            is ActivateResult.RequiresConfirmationPersonSwitch -> {
                val followUp =
                    withContext(ioDispatcher) { FollowUpActivation(result, this@RevisionReviewViewModel)() }
                if (followUp is ActivateResult.Activated) {
                    finishActivation(followUp)
                } else {
                    fail(ActivationBlockedReason.ActivateFailed)
                }
            }
            is ActivateResult.RequiresConfirmationToDropNext ->
                _state.update {
                    it.copy(
                        activation = ActivationState.NotActivated,
                        pendingDropNextActivation =
                            PendingDropNextActivation(
                                droppedRevisionId = result.droppedRevisionId,
                                droppedEmployeeId = result.droppedEmployeeId,
                                droppedPeriod = result.droppedPeriod,
                            ),
                    )
                }
            is ActivateResult.Blocked ->
                fail(ActivationBlockedReason.BlockedOlderMonth(result.newerActivePeriod))
            is ActivateResult.RejectedSecondSlot ->
                fail(
                    when (result.reason) {
                        // Each rejection reason maps to its own blocked reason, carrying the
                        // period of the active slot.
                        SecondSlotRejectionReason.ACTIVE_SLOT_NOT_CURRENT_MONTH ->
                            ActivationBlockedReason.RejectedActiveNotCurrentMonth(result.activePeriod)
                        SecondSlotRejectionReason.CANDIDATE_NOT_NEXT_MONTH ->
                            ActivationBlockedReason.RejectedCandidateNotNextMonth(result.activePeriod)
                        SecondSlotRejectionReason.CANDIDATE_NOT_CURRENT_MONTH ->
                            ActivationBlockedReason.RejectedCandidateNotCurrentMonth(result.activePeriod)
                    },
                )
            // Both of these outcomes are reported only as a generic ActivateFailed.
            ActivateResult.NotComplete, is ActivateResult.RequiresConfirmationPastMonth ->
                fail(ActivationBlockedReason.ActivateFailed)
        }
    }

    // Persistence runs on the IO dispatcher before the UI update. The screen therefore shows
    // Activated, and the new current schedule, only after that work has returned.
    private suspend fun finishActivation(result: ActivateResult.Activated) {
        val active = result.activeSchedule
        withContext(ioDispatcher) {
            // Retired slots are cleared, the identity is stored and the effective schedule is
            // rebuilt before the alarms are regenerated, so the alarms follow the new data.
            FinishActivation(result, this@RevisionReviewViewModel, active)()
        }
        _state.update {
            it.copy(
                activation = ActivationState.Activated(active.employeeDisplayName, active.period),
                currentlyActiveSchedule = active,
                pendingDropNextActivation = null,
                activationBlocked = null,
            )
        }
    }

    // Closes the activation flow and stores the reason for the blocked dialog. The reason remains
    // until onActivationBlockedDismissed clears it.
    private fun fail(reason: ActivationBlockedReason) {
        _state.update {
            it.copy(
                activation = ActivationState.NotActivated,
                activationBlocked = reason,
            )
        }
    }

    // Declined is set only from Prompting, so a late dismissal cannot overwrite Activated or a
    // blocked result.
    fun onActivatePromptDismissed() {
        if (_state.value.activation is ActivationState.Prompting) {
            _state.update { it.copy(activation = ActivationState.Declined) }
        }
    }

    // Retries activation after the user agrees to drop the next-month slot. The pending data is
    // cleared once the attempt returns, whatever the result, and any result other than Activated
    // is reported as ActivateFailed.
    fun onDropNextConfirmed() {
        val pending = _state.value.pendingDropNextActivation ?: return
        val employee = _state.value.selectedEmployee ?: return
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) {
                    DropNextActivation(this@RevisionReviewViewModel, employee, pending)()
                }
            _state.update { it.copy(pendingDropNextActivation = null) }
            if (result is ActivateResult.Activated) {
                finishActivation(result)
            } else {
                fail(ActivationBlockedReason.ActivateFailed)
            }
        }
    }

    fun onDropNextCancelled() {
        _state.update { it.copy(pendingDropNextActivation = null) }
    }

    fun onActivationBlockedDismissed() {
        _state.update { it.copy(activationBlocked = null) }
    }

    /** Maximum width, in pixels, of a rendered PDF strip. */
    private companion object {
        /**
         * Used by both the row and the header renders, so both strips are capped at the same
         * width.
         */
        const val MAX_STRIP_WIDTH_PX = 1600
    }
}
