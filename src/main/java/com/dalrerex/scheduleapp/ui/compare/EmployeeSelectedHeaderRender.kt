/*
 * Passes an employee-selected header crop unchanged to renderHeader, on the same page and source.
 */
package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri
import com.dalrerex.scheduleapp.domain.comparison.CropRegion

internal suspend fun RevisionReviewViewModel.renderEmployeeSelectedHeader(
    sourceUri: Uri,
    pageNumber: Int,
    headerCrop: CropRegion,
) = renderHeader(
    sourceUri = sourceUri,
    pageNumber = pageNumber,
    headerCrop = headerCrop,
)
