/*
 * Stores one page's Uri, number and row crop, and forwards them to renderRow only when invoked.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri

import com.dalrerex.scheduleapp.domain.comparison.CropRegion

/**
 * Renders the selected employee's row crop via [RevisionReviewViewModel.renderRow].
 */
internal class RenderRowCrop(
    private val model: RevisionReviewViewModel,
    private val uri: Uri,
    private val pageNumber: Int,
    private val rowCrop: CropRegion,
) {
    /**
     * Handles rows only; ConfirmManualCrop chooses between row and header.
     */
    suspend operator fun invoke() {
        model.renderRow(uri, pageNumber, rowCrop)
    }
}
