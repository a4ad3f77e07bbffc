/*
 * Checks the default holiday list, which is a year's fixed dates plus the Easter-derived days, and
 * checks FilePublicHolidaysStore. The store must seed years from stored schedules and the clock,
 * write its file, keep user removals and additions when a new store reads the same file, and drop
 * them on resetToDefault.
 */
package com.dalrerex.scheduleapp.summaryrules

import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.domain.holidays.FixedPublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.HolidaySource
import com.dalrerex.scheduleapp.domain.holidays.MovableFeastHolidays
import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.holidays.withEntryAdded
import com.dalrerex.scheduleapp.domain.holidays.withEntryRemoved
import com.dalrerex.scheduleapp.domain.revision.ManualRevisionCommitter
import com.dalrerex.scheduleapp.domain.revision.ManualScheduleBuilder
import java.io.File
import java.nio.file.Files
import java.time.Clock
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PublicHolidaysTest {

    @Test
    fun defaultsAreTheFixedAndEasterBasedHolidaysOfTheYear() {
        // Nine fixed dates come back for 2025, in date order.
        val fixed = FixedPublicHolidays.forYear(2025).map { it.date }
        assertEquals(
            listOf("2025-01-01", "2025-02-24", "2025-05-01", "2025-06-23", "2025-06-24", "2025-08-20",
                "2025-12-24", "2025-12-25", "2025-12-26"),
            fixed,
        )
        // Good Friday, Easter Sunday and Pentecost for years whose Easter falls far apart.
        val movable = listOf(2019, 2024, 2025, 2038).associateWith { year ->
            MovableFeastHolidays.forYear(year).map { it.date }
        }
        // Each list holds Good Friday, Easter Sunday and Pentecost, in that order. Good Friday is
        // two days before Easter and Pentecost is 49 days after it, which every pair of expected
        // dates keeps.
        assertEquals(listOf("2019-04-19", "2019-04-21", "2019-06-09"), movable[2019])
        assertEquals(listOf("2024-03-29", "2024-03-31", "2024-05-19"), movable[2024])
        assertEquals(listOf("2025-04-18", "2025-04-20", "2025-06-08"), movable[2025])
        assertEquals(listOf("2038-04-23", "2038-04-25", "2038-06-13"), movable[2038])
        // Entries built from the defaults always carry DEFAULT as their source.
        assertTrue((FixedPublicHolidays.forYear(2025) + MovableFeastHolidays.forYear(2025)).all { it.source == HolidaySource.DEFAULT })
    }

    @Test
    fun fileStoreSeedsScheduleAndRollingYearsOnceAndKeepsUserChanges() {
        // Committing one blank month of 2019 gives the store a schedule year that lies well
        // outside the clock's years.
        val dir = Files.createTempDirectory("holidays").toFile()
        val revisionStore = FileRevisionStore(File(dir, "revision_store"))
        ManualRevisionCommitter.commit(
            revisionStore,
            FileReviewOverlayStore(File(dir, "review_overlay")),
            ManualScheduleBuilder.Input(
                period = "2019-05",
                employeeId = "e1",
                employeeDisplayName = "A",
                normRawValue = "",
                dayValues = (1..31).associate { YearMonth.of(2019, 5).atDay(it) to "" },
            ),
        )
        // The clock is fixed in 2025, so that the rolling years do not depend on the day the test
        // runs.
        val clock = Clock.fixed(LocalDate.of(2025, 3, 1).atStartOfDay(ZoneId.of("Europe/Tallinn")).toInstant(), ZoneId.of("Europe/Tallinn"))
        val file = File(dir, "public_holidays.json")
        val store = FilePublicHolidaysStore(file, revisionStore, clock)

        val seeded = store.get()
        // The schedule adds 2019, and the 2025 clock adds its own year and the next, giving 2019,
        // 2025 and 2026.
        assertEquals(setOf(2019, 2025, 2026), seeded.seededYears)
        assertTrue(LocalDate.of(2019, 4, 19) in seeded.dates())
        // Movable days of the following year are seeded too, and the first get() already writes
        // the file.
        assertTrue(LocalDate.of(2026, 4, 5) in seeded.dates())
        assertTrue(file.isFile)

        // A removed default stays removed and a user entry stays, across later reads.
        store.set(seeded.withEntryRemoved("2025-06-23").withEntryAdded(LocalDate.of(2025, 3, 14), "Team day"))
        val reread = FilePublicHolidaysStore(file, revisionStore, clock).get()
        assertFalse(LocalDate.of(2025, 6, 23) in reread.dates())
        assertEquals(HolidaySource.USER_ADDED, reread.entries.single { it.date == "2025-03-14" }.source)

        // Reset drops the user entry and restores the removed default.
        val reset = store.resetToDefault()
        assertTrue(LocalDate.of(2025, 6, 23) in reset.dates())
        assertFalse(LocalDate.of(2025, 3, 14) in reset.dates())
    }
}
