/*
 * Immutable value pairing a page number and its text with a list of TextBounds rectangles.
 */
package com.dalrerex.scheduleapp.domain.model

data class ExtractedTextEntry(
    val pageNumber: Int,
    val text: String,
    val bounds: List<TextBounds>
)
