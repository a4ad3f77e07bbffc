/*
 * Shift categories for rules, serializable with kotlinx.serialization.
 */
package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

@Serializable
enum class ShiftType {
	DAY,
	NIGHT,
	TRAINING,
}
