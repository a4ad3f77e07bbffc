/*
 * Turns prepared rectangles into clamped crop regions, and turns an employee's day cells into
 * parsed cells sorted by date.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.domain.comparison.CropRegion
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Each edge is clamped to 0..1 on its own, so x 0.9 with width 0.3 gives left 0.9 and right 1.
 */
fun PreparedRectDto.toCropRegion(): CropRegion =
    CropRegion(
        left = x.coerceIn(0f, 1f),
        top = y.coerceIn(0f, 1f),
        right = (x + width).coerceIn(0f, 1f),
        bottom = (y + height).coerceIn(0f, 1f),
    )

/**
 * Keeps only the vertical band; left and right always span the full width.
 */
fun PreparedRectDto.toFullWidthCropRegion(): CropRegion {
    val normalized = toCropRegion()
    return CropRegion(
        left = 0f,
        top = normalized.top,
        right = 1f,
        bottom = normalized.bottom,
    )
}

fun parseEmployeeDayCells(employee: PreparedEmployeeDto): Result<List<ParsedDayCell>> =
    runCatching {
        // One unparseable date makes the whole Result fail; no cell is skipped.
        employee.day_cells.map { dayCell ->
            val parsedDate = LocalDate.parse(dayCell.date)
            ParsedDayCell(
                date = parsedDate,
                dayOfMonth = parsedDate.dayOfMonth,
                weekdayLabel = parsedDate.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                rawText = dayCell.raw_text,
                isBlank = dayCell.state == "BLANK",
            )
        }.sortedBy { it.date }
    }
