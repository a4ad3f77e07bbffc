/*
 * One shift's date, type, and start and end times in epoch milliseconds.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.rules.ShiftType

internal data class WorkingShift(
    val date: String,
    val shiftType: ShiftType,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
)
