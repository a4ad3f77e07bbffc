/*
 * Starts two coroutines in the caller's scope from the same source page: one renders the row crop
 * and the other renders the header crop.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row and header previews are rendered concurrently.
internal suspend fun RevisionReviewViewModel.renderEmployeeSelectedCrops(
    coroutineScope: CoroutineScope,
    sourceUri: Uri,
    pageNumber: Int,
    rowCrop: CropRegion,
    headerCrop: CropRegion,
) {
    // launch returns at once and its Job is not kept, so this function returns before either
    // render finishes.
    coroutineScope.launch {
        renderEmployeeSelectedRow(
            sourceUri = sourceUri,
            pageNumber = pageNumber,
            rowCrop = rowCrop,
        )
    }
    coroutineScope.launch {
        renderEmployeeSelectedHeader(
            sourceUri = sourceUri,
            pageNumber = pageNumber,
            headerCrop = headerCrop,
        )
    }
}
