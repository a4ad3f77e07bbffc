/*
 * Scrolls the PDF panel to follow each offset reported for the days panel, placing it at the same
 * fraction of the PDF panel's scrollable range.
 */
package com.dalrerex.scheduleapp.ui.compare

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

/** Mirror of [PdfToDaysScrollSync] for the opposite direction. */
internal class DaysToPdfScrollSync(
    private val daysScrollState: ScrollState,
    private val pdfScrollState: ScrollState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val daysMax = daysScrollState.maxValue
        // A zero maximum means the days panel cannot scroll, so returning here also avoids
        // dividing by zero.
        if (daysMax <= 0) return
        val fraction = value.toFloat() / daysMax.toFloat()
        // Example: a days maximum of 400, a value of 100 and a PDF maximum of 800 give a fraction
        // of 0.25 and a target of 200.
        val target = (fraction * pdfScrollState.maxValue.toFloat()).roundToInt()
        if (pdfScrollState.value != target) pdfScrollState.scrollTo(target)
    }
}
