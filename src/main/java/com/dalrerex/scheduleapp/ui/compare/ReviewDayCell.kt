/*
 * Holds one day of the revision review, with its raw text and an optional resolution that defaults
 * to null.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.revision.DayCellResolution
import java.time.LocalDate

data class ReviewDayCell(
    val date: LocalDate,
    val dayOfMonth: Int,
    val weekdayLabel: String,
    val isBlank: Boolean,
    val rawText: String,
    val resolution: DayCellResolution? = null
)
