/*
 * Checks how rosterCalendarRows lays stored day values out for the roster widget. A single active
 * month comes back as week rows only. Every date of the month gets a cell in its weekday column,
 * whether or not a value is stored. Two active months each get a heading, labelled by the function
 * passed in.
 */
package com.dalrerex.scheduleapp.widgets

import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.summary.StackedMonthRow
import com.dalrerex.scheduleapp.widget.RosterDay
import com.dalrerex.scheduleapp.widget.rosterCalendarRows
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The roster widget lays the active roster out as a whole month in Monday-first week rows. */
class RosterCalendarRowsTest {
    /**
     * Builds one map entry keyed by the date string, with the same value text in both value fields
     * and no edit.
     */
    private fun day(date: String, value: String) = date to EffectiveDayValue(date, value, value, edited = false)

    @Test
    fun rosterMonthFillsEveryDateInItsWeekdayColumn() {
        // 2026-02-01 is a Sunday; only two days of the month are stored.
        val rows = rosterCalendarRows(mapOf(day("2026-02-01", "D"), day("2026-02-17", "N"))) { it.month.name }
        // Every row is cast to a week row, so one active month must produce no heading row; a
        // heading would fail this cast.
        val weeks = rows.map { (it as StackedMonthRow.WeekRow).week.map { cell -> cell as RosterDay? } }

        // Weeks start on Monday, so Sunday the 1st lands in column 6 and the six columns before it
        // are null.
        assertEquals(List(6) { null }, weeks.first().take(6))
        assertEquals("D", weeks.first()[6]!!.value!!.effectiveValue)
        val cells = weeks.flatten().filterNotNull()
        // February 2026 has 28 days, and every one has a cell even though only two values are
        // stored.
        assertEquals(28, cells.size)
        assertEquals("N", cells.single { it.date == LocalDate.of(2026, 2, 17) }.value!!.effectiveValue)
        // The 18th has a cell but no stored value, so its value is null rather than the cell being
        // absent.
        assertNull(cells.single { it.date == LocalDate.of(2026, 2, 18) }.value)
    }

    @Test
    fun twoActiveMonthsEachGetAHeading() {
        val rows = rosterCalendarRows(mapOf(day("2026-03-02", "D"), day("2026-02-27", "D"))) { it.month.name }
        assertEquals(
            listOf("FEBRUARY", "MARCH"),
            rows.filterIsInstance<StackedMonthRow.MonthHeading>().map { it.label },
        )
    }
}
