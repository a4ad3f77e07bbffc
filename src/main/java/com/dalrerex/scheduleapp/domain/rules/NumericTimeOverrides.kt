package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

/**
 * Store for manual start/end overrides of bare-number codes (e.g. "4"),
 * kept apart from the rules dictionary.
 */
@Serializable
data class NumericTimeOverrides(
    val overrides: Map<String, TimeOverride> = emptyMap(),
    /** Bare-number codes recorded as seen. */
    val seenCodes: Set<String> = emptySet(),
)
