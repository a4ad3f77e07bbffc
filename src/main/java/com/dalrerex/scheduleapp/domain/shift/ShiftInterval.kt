package com.dalrerex.scheduleapp.domain.shift

import com.dalrerex.scheduleapp.domain.rules.ShiftType

import java.time.LocalTime

/** Интервал смены на локальной оси времени. */
data class ShiftInterval(
    val shiftType: ShiftType,
    val start: LocalTime,
    val end: LocalTime,
    val hours: Double,
)
