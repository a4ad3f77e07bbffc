package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

/**
 * Optional start and end override strings, both defaulting to null.
 */
@Serializable
data class TimeOverride(
	val startOverride: String? = null,
	val endOverride:   String? = null,
)
