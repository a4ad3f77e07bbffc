package com.dalrerex.scheduleapp.data.pdf

import com.dalrerex.scheduleapp.domain.comparison.CropRegion

/** One search hit: which page, which match on that page, and the region to crop. */
data class PdfPageMatch(
    val pageNumber: Int,
    val matchIndex: Int,
    val cropRegion: CropRegion,
)
