package com.dalrerex.scheduleapp.ui.compare

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

/**
 * A scroll reported by the PDF panel is mapped to the days panel, scaled to the two
 * panels' own scrollable ranges. The days panel is only scrolled when it is not already
 * at the target position.
 */
internal class PdfToDaysScrollSync(
    private val pdfScrollState: ScrollState,
    private val daysScrollState: ScrollState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val pdfMax = pdfScrollState.maxValue
        // With no scrollable PDF range there is no fraction to map, and dividing would fail.
        if (pdfMax <= 0) return
        val fraction = value.toFloat() / pdfMax.toFloat()
        // Example: value 300 of pdfMax 600 gives 0.5, so days max 1000 targets 500.
        val target = (fraction * daysScrollState.maxValue.toFloat()).roundToInt()
        if (daysScrollState.value != target) daysScrollState.scrollTo(target)
    }
}
