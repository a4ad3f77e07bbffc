package com.dalrerex.scheduleapp.ui.mypdfs

import android.graphics.Bitmap
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.PreparedScheduleBlockDto

/**
 * Everything the view-revision screen renders: the header band and the selected
 * employee's row as PDF strips, above the per-day table.
 */
data class ViewRevisionUiState(
    val stage: ViewRevisionStage = ViewRevisionStage.LOADING,
    val loadError: String? = null,
    /** The opened, parsed schedule. */
    val schedule: PreparedScheduleBlockDto? = null,
    /** Whether the source-PDF file behind [schedule] is still available. */
    val hasSourceDocument: Boolean = true,

    // --- Employee picker ---
    val query: String = "",
    val searchResults: List<PreparedEmployeeDto> = emptyList(),
    val selectedEmployee: PreparedEmployeeDto? = null,
    /** Error loading the data for the active selection. */
    val employeeDataError: String? = null,

    // --- The view for the selected employee ---
    /** The per-day cells. */
    val days: List<ViewDayCell> = emptyList(),
    /** Where the header band was on the source PDF. */
    val headerCrop: CropRegion? = null,
    /** Where the selected employee's row was on the source PDF. */
    val rowCrop: CropRegion? = null,

    // --- The bitmaps this view composites ---
    /** The header-band strip from the source PDF. */
    val headerStripBitmap: Bitmap? = null,
    val headerStripLoading: Boolean = false,
    val headerStripError: String? = null,
    /** The row strip from the source PDF. */
    val stripBitmap: Bitmap? = null,
    val stripLoading: Boolean = false,
    val stripError: String? = null,
    /** The selected employee's norm, if known. */
    val norm: ViewNormField? = null,
)
