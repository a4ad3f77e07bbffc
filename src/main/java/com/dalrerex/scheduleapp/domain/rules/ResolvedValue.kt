package com.dalrerex.scheduleapp.domain.rules

/** Resolved meaning of a raw schedule code. */
sealed interface ResolvedValue {
    /**
     * shiftType is null when neither the rule nor its prefix supplies one.
     */
    data class Hours(val hours: Double, val shiftType: ShiftType?) : ResolvedValue
    data object Off : ResolvedValue
    /**
     * Unresolvable code, kept distinct from Off.
     */
    data object Undefined : ResolvedValue
}
