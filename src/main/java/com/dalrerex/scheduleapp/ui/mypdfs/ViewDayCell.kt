package com.dalrerex.scheduleapp.ui.mypdfs

import com.dalrerex.scheduleapp.domain.revision.DayCellResolution
import java.time.LocalDate

/** One day cell row shown on the View Revision screen. */
data class ViewDayCell(
    val date: LocalDate,
    val dayOfMonth: Int,
    val weekdayLabel: String,
    val isBlank: Boolean,
    val rawText: String,
    val resolution: DayCellResolution? = null
)
