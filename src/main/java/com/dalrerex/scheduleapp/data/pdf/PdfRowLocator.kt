package com.dalrerex.scheduleapp.data.pdf

import android.net.Uri
import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import com.dalrerex.scheduleapp.domain.comparison.NormalizedMatchBounds

/**
 * Contract for on-device PDF processing: local text search and rendering of a page region.
 */
interface PdfRowLocator {
    suspend fun pageCount(uri: Uri): Int?
    /**
     * The outcome separates a normal empty search from an unsupported device and from a file that
     * can't be read.
     */
    suspend fun searchEmployeeName(uri: Uri, query: String, preferredPage: Int?): PdfSearchOutcome
    suspend fun searchRawBounds(uri: Uri, query: String, pageNumber: Int): List<NormalizedMatchBounds>
    suspend fun renderRegion(uri: Uri, pageNumber: Int, cropRegion: CropRegion, maxWidthPx: Int): PdfRenderOutcome
}
