package com.dalrerex.scheduleapp.domain.summary

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Chunks [items] into month-grid week rows of exactly 7 cells, padding the first and last
 * row with `null`s (rendered as blank squares) so each date sits in its weekday column
 * counted from [firstDayOfWeek] (`DayOfWeek.value`: 1 = MONDAY … 7 = SUNDAY).
 */
internal fun <T> chunkIntoCalendarWeeks(
    items: List<T>,
    dateOf: (T) -> LocalDate,
    firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY,
): List<List<T?>> {
    if (items.isEmpty()) return emptyList()
    // A Wednesday first date (3) gives (3 - 1 + 7) % 7 = 2 blanks with a Monday start, and 3 with
    // a Sunday start.
    val leadingBlanks = (dateOf(items.first()).dayOfWeek.value - firstDayOfWeek.value + 7) % 7
    val padded: List<T?> = List(leadingBlanks) { null } + items
    // For example, 33 padded cells need 2 trailing blanks. The outer % 7 turns a full last row's 7
    // into 0.
    val trailingBlanks = (7 - padded.size % 7) % 7
    return (padded + List(trailingBlanks) { null }).chunked(7)
}

/**
 * Generalization of [chunkIntoCalendarWeeks]: each month becomes its own week-row grid,
 * and the grids are stacked vertically — a month-name heading row inserted above each block
 * once more than one non-empty month is present. A single-month input stays exactly the flat
 * week-row list (heading-free).
 */
internal fun <T> stackMonthsIntoRows(
    monthsOfItems: List<List<T>>,
    dateOf: (T) -> LocalDate,
    labelFor: (LocalDate) -> String,
    firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY,
): List<StackedMonthRow<T?>> {
    // Sorting comes first because the leading blanks are taken from the first item. Empty months
    // are dropped so no heading appears without rows.
    val withItems = monthsOfItems
        .map { month -> month.sortedBy(dateOf) }
        .filter { it.isNotEmpty() }
    val showHeadings = withItems.size > 1
    val result = mutableListOf<StackedMonthRow<T?>>()
    for (month in withItems) {
        if (showHeadings) result += StackedMonthRow.MonthHeading(labelFor(dateOf(month.first())))
        for (week in chunkIntoCalendarWeeks(month, dateOf, firstDayOfWeek)) {
            result += StackedMonthRow.WeekRow(week)
        }
    }
    return result
}
