/*
 * Immutable value holding a page's number, Float width and height in points, and PageOrientation.
 */
package com.dalrerex.scheduleapp.domain.model

data class PdfPageInfo(
    val pageNumber: Int,
    val widthPoints: Float,
    val heightPoints: Float,
    val orientation: PageOrientation
)
