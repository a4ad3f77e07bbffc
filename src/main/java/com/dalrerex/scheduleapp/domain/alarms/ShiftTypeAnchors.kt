/*
 * Holds a serializable anchor time string for each shift type, with defaults, and returns the one
 * matching a given shift type.
 */
package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.domain.rules.ShiftType
import kotlinx.serialization.Serializable

@Serializable
data class ShiftTypeAnchors(
    val day: String = "08:00",
    val night: String = "20:00",
    val training: String = "08:00"
) {
    /**
     * The `when` has no else branch, so a new `ShiftType` value won't compile until it is mapped
     * here.
     */
    fun forShiftType(shiftType: ShiftType): String = when (shiftType) {
        ShiftType.DAY -> day
        ShiftType.NIGHT -> night
        ShiftType.TRAINING -> training
    }
}
