/*
 * Result of renderRegion: the rendered bitmap, or a message saying why none was produced.
 */
package com.dalrerex.scheduleapp.data.pdf

import android.graphics.Bitmap

sealed interface PdfRenderOutcome {
    data class Rendered(val bitmap: Bitmap) : PdfRenderOutcome
    data class Unavailable(val message: String) : PdfRenderOutcome
}
