package com.dalrerex.scheduleapp.domain.comparison

/**
 * Normalized 0..1 bounds of a matched region. Multiply by image width/height
 * to get pixel values.
 * (left/top = min corner, right/bottom = max corner in image coordinates.)
 */
data class NormalizedMatchBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
