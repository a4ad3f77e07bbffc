package com.dalrerex.scheduleapp.domain.comparison

/**
 * Pure functions that produce a [CropRegion] in [0..1]² space.
 */
object CropCalculator {

    /**
     * Default vertical-padding factor — 1.5× the detected rows' height on each side.
     */
    private const val DEFAULT_VERTICAL_PADDING_FACTOR = 1.5f

    /** Smallest height a manual crop may have, as a fraction of the image height. */
    private const val MIN_MANUAL_HEIGHT = 0.01f

    /**
     * Compute a vertical-strip crop covering the bounding box of all [matches],
     * padded vertically by [verticalPaddingFactor]. Full-width (left=0, right=1).
     *
     * Returns null when [matches] is empty or the rows have no height.
     */
    fun fromMatchBounds(
        matches: List<NormalizedMatchBounds>,
        verticalPaddingFactor: Float = DEFAULT_VERTICAL_PADDING_FACTOR,
    ): CropRegion? {
        if (matches.isEmpty()) return null

        // Clamp before the extent check so rows lying wholly outside the image collapse to zero
        // height and yield null.
        val rowsTop = matches.minOf { it.top }.coerceIn(0f, 1f)
        val rowsBottom = matches.maxOf { it.bottom }.coerceIn(0f, 1f)

        // Degenerate case: matches with no vertical extent produce no crop.
        if (rowsBottom <= rowsTop) return null

        val rowsHeight = rowsBottom - rowsTop
        // Padding scales with row height: rows at 0.40..0.50 with factor 1.5 get 0.15 padding and
        // a 0.25..0.65 crop.
        val padding = rowsHeight * verticalPaddingFactor

        val paddedTop = (rowsTop - padding).coerceIn(0f, 1f)
        val paddedBottom = (rowsBottom + padding).coerceIn(0f, 1f)

        return CropRegion(
            left = 0f,
            top = paddedTop,
            right = 1f,
            bottom = paddedBottom,
        )
    }

    /**
     * User-guided crop: build a full-width vertical strip centered on a single point.
     *
     * @param centerYNormalized center location in [0..1].
     * @param heightNormalized desired height of the strip in [0..1]. Coerced to
     * [MIN_MANUAL_HEIGHT, 1].
     */
    fun manual(centerYNormalized: Float, heightNormalized: Float): CropRegion {
        val centerY = centerYNormalized.coerceIn(0f, 1f)
        val half = heightNormalized.coerceIn(MIN_MANUAL_HEIGHT, 1f) / 2f

        // Slide the window if it would fall off the top or bottom — preserve
        // the requested height as much as possible.
        var top = centerY - half
        var bottom = centerY + half

        if (top < 0f) {
            // Example: center 0.02 with height 0.2 gives top -0.08, so the strip becomes 0..0.2
            // and keeps its full height.
            bottom -= top // shift down by the negative top amount
            top = 0f
        }
        if (bottom > 1f) {
            top -= (bottom - 1f)
            bottom = 1f
        }

        // Height never exceeds 1, so one slide is enough; the final clamp keeps float drift from
        // tripping CropRegion's range checks.
        return CropRegion(
            left = 0f,
            top = top.coerceIn(0f, 1f),
            right = 1f,
            bottom = bottom.coerceIn(0f, 1f),
        )
    }

    /**
     * Use two anchor positions to produce a crop covering the gap between them,
     * widened by [margin] on each side.
     *
     * @param topAnchorBottomNormalized the bottom edge of the upper anchor.
     * The crop's top starts [margin] above this.
     * @param bottomAnchorTopNormalized the top edge of the lower anchor.
     * The crop's bottom ends [margin] below this.
     *
     * @return null if the gap is non-positive (anchors overlap or are in the wrong order).
     */
    fun betweenAnchors(
        topAnchorBottomNormalized: Float,
        bottomAnchorTopNormalized: Float,
        margin: Float = 0.004f,
    ): CropRegion? {
        if (bottomAnchorTopNormalized <= topAnchorBottomNormalized) return null

        // Anchors at 0.30 and 0.40 with the default margin give a 0.296..0.404 strip.
        val top = (topAnchorBottomNormalized - margin).coerceIn(0f, 1f)
        val bottom = (bottomAnchorTopNormalized + margin).coerceIn(0f, 1f)

        // After coercion the strip could collapse.
        if (bottom <= top) return null

        return CropRegion(
            left = 0f,
            top = top,
            right = 1f,
            bottom = bottom,
        )
    }

    /**
     * Trim the bottom edge of a crop region by [fraction] of its current height,
     * pulling `bottom` up. Defaults to 1/3.
     *
     * Returns a new [CropRegion]; doesn't mutate.
     */
    fun trimBottom(
        crop: CropRegion,
        fraction: Float = 1f / 3f,
    ): CropRegion {
        val clamped = fraction.coerceIn(0f, 1f)
        // Example: 0.2..0.8 with the default 1/3 keeps height 0.4, so bottom becomes 0.6; a
        // fraction of 1 leaves a zero-height crop.
        val newHeight = (crop.bottom - crop.top) * (1f - clamped)
        val newBottom = (crop.top + newHeight).coerceIn(crop.top, crop.bottom)
        return CropRegion(
            left = crop.left,
            top = crop.top,
            right = crop.right,
            bottom = newBottom,
        )
    }
}
