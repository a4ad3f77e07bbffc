package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/** Confirmed and effective value for one date, and whether it was edited. */
@Serializable
data class EffectiveDayValue(
    val date: String,
    val confirmedValue: String,
    val effectiveValue: String,
    val edited: Boolean,
)
