/*
 * Serializable record of one date's original cell value, accepted value and provenance.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class DayCellResolution(
    val date: String,
    val originalValue: String,
    val acceptedValue: String,
    val provenance: DayCellProvenance,
)
