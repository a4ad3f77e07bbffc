package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/** Accepted value for a cell whose original value was replaced, with its provenance. */
@Serializable
data class NormResolution(
    val originalValue: String,
    val acceptedValue: String,
    val provenance: DayCellProvenance,
)
