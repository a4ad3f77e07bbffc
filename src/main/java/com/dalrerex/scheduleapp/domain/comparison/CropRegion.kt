package com.dalrerex.scheduleapp.domain.comparison

/**
 * A crop rectangle expressed in **normalized 0..1 coordinates** of the source image.
 * (0,0) is top-left, (1,1) is bottom-right.
 *
 * Callers with pixel coordinates should divide by image width/height before
 * constructing a [CropRegion].
 */
data class CropRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Zero-width and zero-height regions pass, but any out-of-range or inverted edge throws
     * IllegalArgumentException, which is why CropCalculator clamps every edge first.
     */
    init {
        require(left in 0f..1f) { "left out of 0..1 range: $left" }
        require(right in 0f..1f) { "right out of 0..1 range: $right" }
        require(top in 0f..1f) { "top out of 0..1 range: $top" }
        require(bottom in 0f..1f) { "bottom out of 0..1 range: $bottom" }
        require(left <= right) { "left ($left) must be <= right ($right)" }
        require(top <= bottom) { "top ($top) must be <= bottom ($bottom)" }
    }
}
