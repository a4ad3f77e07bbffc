package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri

import com.dalrerex.scheduleapp.domain.comparison.CropRegion

/**
 * Renders a confirmed manual crop as the row or the header, depending on the current manual target.
 */
internal class ConfirmManualCrop(
    private val state: RevisionReviewUiState,
    private val model: RevisionReviewViewModel,
    private val uri: Uri,
    private val pageNumber: Int,
    private val crop: CropRegion,
) {
    suspend operator fun invoke() {
        // manualTarget from the state captured at construction alone decides which renderer
        // receives the same page and crop.
        when (state.manualTarget) {
            ManualCropTarget.ROW -> model.renderRow(uri, pageNumber, crop)
            ManualCropTarget.HEADER -> model.renderHeader(uri, pageNumber, crop)
        }
    }
}
