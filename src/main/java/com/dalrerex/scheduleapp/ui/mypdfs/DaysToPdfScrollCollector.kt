/*
 * Maps each emitted day-list offset onto the PDF at the same fraction of its scroll range.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

/** Mirrors the day list scroll position proportionally onto the PDF. */
internal class DaysToPdfScrollCollector(
    private val daysScrollState: ScrollState,
    private val pdfScrollState: ScrollState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val daysMax = daysScrollState.maxValue
        // Skips when the day list cannot scroll, which also avoids dividing by zero.
        if (daysMax <= 0) return
        // Example: offset 50 of max 200, with a PDF max of 1000, gives 0.25 × 1000 = 250.
        val targetPdfScroll = (value.toFloat() / daysMax.toFloat() * pdfScrollState.maxValue).roundToInt()
        if (pdfScrollState.value != targetPdfScroll) pdfScrollState.scrollTo(targetPdfScroll)
    }
}
