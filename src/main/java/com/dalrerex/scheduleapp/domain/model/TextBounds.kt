/*
 * Immutable rectangle given as four Float edges; ExtractedTextEntry keeps a list of these.
 */
package com.dalrerex.scheduleapp.domain.model

data class TextBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
