package com.dalrerex.scheduleapp.ui.common

import androidx.compose.ui.graphics.Color

/**
 * Shared toolbox status colors, so every place that shows the same status reads as one
 * concept. Green = confirmed; blue = usable now; amber = mismatch to review first.
 */
object ToolboxStatusColors {
    /**
     * Each value is ARGB; the leading 0xFF alpha keeps these colors fully opaque.
     */
    val CONFIRMED_GREEN = Color(0xFF2E7D32)
    val CONFIRMED_BLUE = Color(0xFF1565C0)
    val ATTENTION_AMBER = Color(0xFFB26B00)
}
