/*
 * Applies a manual crop as a preview: manualTarget picks the row or header strip, which is
 * cleared, marked loading, then rendered again from the given page.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import kotlinx.coroutines.flow.update

internal suspend fun RevisionReviewViewModel.applyManualPreview(
    state: RevisionReviewUiState,
    sourceUri: Uri,
    pageNumber: Int,
    crop: CropRegion,
) {
    // The target is read from the passed-in state snapshot rather than from _state.
    when (state.manualTarget) {
        ManualCropTarget.ROW -> {
            // Clear the old preview and set the loading flag before rendering, so no stale bitmap
            // shows while renderRow runs.
            _state.update {
                it.copy(
                    stripLoading = true,
                    stripBitmap = null,
                )
            }
            renderRow(sourceUri, pageNumber, crop)
        }

        ManualCropTarget.HEADER -> {
            // This branch follows the row branch but touches only the header fields, so the row
            // strip stays unchanged.
            _state.update {
                it.copy(
                    headerStripLoading = true,
                    headerStripBitmap = null,
                )
            }
            renderHeader(sourceUri, pageNumber, crop)
        }
    }
}
