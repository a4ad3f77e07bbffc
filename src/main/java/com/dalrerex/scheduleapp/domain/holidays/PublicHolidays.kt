/*
 * Holds holiday entries sorted by ISO date text, plus the years already seeded with fixed and
 * movable-feast holidays. Each update returns a copy, so callers must keep the result.
 */
package com.dalrerex.scheduleapp.domain.holidays

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.Serializable

@Serializable
data class PublicHolidays(
    val entries: List<HolidayEntry> = emptyList(),
    val seededYears: Set<Int> = emptySet(),
)

/**
 * Entries whose date text doesn't parse are dropped.
 */
fun PublicHolidays.dates(): Set<LocalDate> =
    entries.mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }.toSet()

/**
 * Skips dates already present, so each date gets one entry; sorting ISO text keeps calendar order.
 */
fun PublicHolidays.withEntryAdded(date: LocalDate, label: String): PublicHolidays {
    val dateText = date.toString()
    if (entries.any { it.date == dateText }) return this
    return copy(entries = (entries + HolidayEntry(dateText, label, HolidaySource.USER_ADDED)).sortedBy { it.date })
}

/**
 * Seeded entries can be removed too; their year stays in seededYears, so reseeding won't restore
 * them.
 */
fun PublicHolidays.withEntryRemoved(date: String): PublicHolidays =
    copy(entries = entries.filterNot { it.date == date })

fun PublicHolidays.withYearsSeeded(years: Iterable<Int>): PublicHolidays {
    // Seeding 2025 twice adds its holidays once.
    val missingYears = years.filterNot { it in seededYears }
    if (missingYears.isEmpty()) return this
    val newEntries = missingYears.flatMap { year ->
        FixedPublicHolidays.forYear(year) + MovableFeastHolidays.forYear(year)
    }
    return copy(entries = (entries + newEntries).sortedBy { it.date }, seededYears = seededYears + missingYears)
}

fun resetPublicHolidays(years: Iterable<Int>): PublicHolidays =
    PublicHolidays().withYearsSeeded(years)

/**
 * Keys not in yyyy-MM form are skipped; "2025-03" and "2025-11" give {2025}.
 */
fun requiredHolidayYears(periods: Iterable<String>): Set<Int> =
    periods.mapNotNullTo(mutableSetOf()) { key ->
        runCatching { YearMonth.parse(key).year }.getOrNull()
    }

fun rollingHolidayYears(today: LocalDate): Set<Int> =
    setOf(today.year, today.year + 1)
