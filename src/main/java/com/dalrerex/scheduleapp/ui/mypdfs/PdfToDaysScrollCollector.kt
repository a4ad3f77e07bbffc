/*
 * Maps each emitted PDF offset onto the day list at the same fraction of its scroll range.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

/** Mirrors the PDF scroll position proportionally onto the day list. */
internal class PdfToDaysScrollCollector(
    private val pdfScrollState: ScrollState,
    private val daysScrollState: ScrollState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val pdfMax = pdfScrollState.maxValue
        // Skips when the PDF has no scroll range, since there is no fraction to map.
        if (pdfMax <= 0) return
        val targetDayScroll = (value.toFloat() / pdfMax.toFloat() * daysScrollState.maxValue).roundToInt()
        // Scrolls only when the target differs from the current offset.
        if (daysScrollState.value != targetDayScroll) daysScrollState.scrollTo(targetDayScroll)
    }
}
