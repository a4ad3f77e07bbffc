package com.dalrerex.scheduleapp.domain.shift

import com.dalrerex.scheduleapp.domain.rules.ShiftType

/** Тип смены и часы продолжительности по коду. */
data class ResolvedShift(
    val shiftType: ShiftType,
    val hours: Double,
)
