/*
 * Keeps public holidays in a JSON file and tops them up with default years on demand. A read
 * decodes the file, seeds defaults for the years that stored revisions' schedule periods need plus
 * rolling years around the clock's date, and writes back only when seeding produced a new
 * instance. Reset builds fresh defaults for those same years and writes them.
 */
package com.dalrerex.scheduleapp.data.holidays

import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.domain.holidays.PublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.requiredHolidayYears
import com.dalrerex.scheduleapp.domain.holidays.resetPublicHolidays
import com.dalrerex.scheduleapp.domain.holidays.rollingHolidayYears
import com.dalrerex.scheduleapp.domain.holidays.withYearsSeeded
import java.io.File
import java.time.Clock
import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * File-backed [PublicHolidaysStore]. On every read, seeds the defaults for any revision-required year plus the rolling
 * years around today, and persists the result only when seeding changed the holidays.
 */
class FilePublicHolidaysStore(
    private val file: File,
    private val revisionStore: LocalRevisionStore,
    private val clock: Clock = Clock.systemDefaultZone(),
) : PublicHolidaysStore {

    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): PublicHolidays {
        val stored = if (file.isFile) {
            // An unreadable or malformed file decodes to null, so it is handled like a missing
            // file.
            runCatching { json.decodeFromString(PublicHolidays.serializer(), file.readText()) }.getOrNull()
        } else {
            null
        }
        val current = stored ?: PublicHolidays()
        val seeded = current.withYearsSeeded(requiredYears())
        // The change test is reference inequality, so the file is written only when
        // withYearsSeeded returns a new instance.
        if (seeded !== current) persist(seeded)
        return seeded
    }

    override fun set(holidays: PublicHolidays) = persist(holidays)

    override fun resetToDefault(): PublicHolidays {
        val fresh = resetPublicHolidays(requiredYears())
        persist(fresh)
        return fresh
    }

    private fun requiredYears(): Set<Int> {
        val schedulePeriods = revisionStore.list().mapNotNull { it.schedulePeriod }
        // This is a set union, so a year needed by both a revision and the rolling window appears
        // only once.
        return requiredHolidayYears(schedulePeriods) + rollingHolidayYears(LocalDate.now(clock))
    }

    private fun persist(holidays: PublicHolidays) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(PublicHolidays.serializer(), holidays))
    }
}
