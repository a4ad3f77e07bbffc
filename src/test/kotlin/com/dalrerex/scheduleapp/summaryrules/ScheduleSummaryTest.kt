/*
 * Checks the summary functions on in-memory data with no stores involved. The first test covers
 * norm and overtime hours with and without public holidays, and how day codes split into working
 * days, days off and unresolved days. The second covers how consecutive months are laid out as a
 * heading row followed by seven-slot week rows. A local helper builds an approved schedule with
 * exactly one cell per calendar day.
 */
package com.dalrerex.scheduleapp.summaryrules

import com.dalrerex.scheduleapp.domain.holidays.FixedPublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.MovableFeastHolidays
import com.dalrerex.scheduleapp.domain.holidays.PublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.ApprovedSelectedEmployeeSchedule
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.domain.rules.SeedRulesDictionary
import com.dalrerex.scheduleapp.domain.summary.StackedMonthRow
import com.dalrerex.scheduleapp.domain.summary.buildScheduleSummary
import com.dalrerex.scheduleapp.domain.summary.computeWorkingHours
import com.dalrerex.scheduleapp.domain.summary.stackMonthsIntoRows
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScheduleSummaryTest {

    /**
     * Builds one cell per day of the month, labelled with the weekday name. Days absent from
     * values hold an empty code, and every cell is marked prepared-and-confirmed.
     */
    private fun schedule(period: YearMonth, values: Map<Int, String>) = ApprovedSelectedEmployeeSchedule(
        revisionId = "r",
        employeeId = "e",
        employeeDisplayName = "A",
        period = period.toString(),
        days = (1..period.lengthOfMonth()).map { day ->
            val date = period.atDay(day)
            ApprovedDayCell(date, day, date.dayOfWeek.name, values[day].orEmpty(), DayCellProvenance.PREPARED_CONFIRMED)
        },
        normRawValue = "",
        activationSource = ActivationSource.USER_REVIEWED,
    )

    @Test
    fun holidaysLowerTheNormAndOvertimeFollowsTheWorkedHours() {
        val december = YearMonth.of(2024, 12)
        // The holiday set joins the fixed and the movable holidays of the year, reduced to plain
        // dates.
        val holidays = PublicHolidays(FixedPublicHolidays.forYear(2024) + MovableFeastHolidays.forYear(2024)).dates()
        // Three worked codes, a vacation code and a code that the seed dictionary does not define.
        val s = schedule(december, mapOf(2 to "D", 3 to "N", 4 to "8", 5 to "VAC", 6 to "QQ"))
        val dictionary = SeedRulesDictionary.build()

        val summary = buildScheduleSummary(s, dictionary, holidays)
        // 22 weekdays less Dec 24, 25 and 26.
        assertEquals(152.0, summary.normHours!!, 0.0)
        // Overtime is worked hours minus the norm: 12 + 11.5 + 8 = 31.5 against 152 gives −120.5,
        // so a shortfall comes out as negative overtime.
        assertEquals(12.0 + 11.5 + 8.0 - 152.0, summary.overtimeHours!!, 1e-9)
        assertEquals(listOf(2, 3, 4), summary.workingDays)
        // The undefined code is in neither list and counts as unresolved.
        assertEquals(false, 6 in summary.daysOff)
        // Unresolved days are counted by the working-hours calculation, not by the summary.
        assertEquals(1, computeWorkingHours(s, dictionary).unresolvedDayCount)
        // With no holidays the norm is all 22 weekdays at 8 hours each, which is 176.
        assertEquals(176.0, buildScheduleSummary(s, dictionary, emptySet()).normHours!!, 0.0)
        // A period string that does not parse gives a null norm rather than an exception.
        assertNull(buildScheduleSummary(s.copy(period = "bad"), dictionary, holidays).normHours)
    }

    @Test
    fun monthsStackIntoPaddedWeekRowsWithHeadings() {
        val dec = (1..31).map { LocalDate.of(2024, 12, it) }
        val jan = (1..31).map { LocalDate.of(2025, 1, it) }
        // The function is generic: dateOf places each item in the calendar and labelFor names the
        // heading of its month.
        val rows = stackMonthsIntoRows(listOf(dec, jan), dateOf = { it }, labelFor = { YearMonth.from(it).toString() })
        assertEquals(StackedMonthRow.MonthHeading("2024-12"), rows.first())
        // 1 Dec 2024 is a Sunday: six blanks before it in a Monday-first week.
        val firstWeek = (rows[1] as StackedMonthRow.WeekRow).week
        // The nulls fill Monday through Saturday, so the first day of the month lands in the
        // seventh slot.
        assertEquals(List(6) { null } + LocalDate.of(2024, 12, 1), firstWeek)
        val weekRows = rows.filterIsInstance<StackedMonthRow.WeekRow<LocalDate?>>()
        // The last week of each month is padded out to seven slots as well.
        assertEquals(true, weekRows.all { it.week.size == 7 })
        // The second month starts under a heading of its own, not inside the first month's last
        // week.
        assertEquals(StackedMonthRow.MonthHeading("2025-01"), rows.first { it is StackedMonthRow.MonthHeading && it.label == "2025-01" })
    }
}
