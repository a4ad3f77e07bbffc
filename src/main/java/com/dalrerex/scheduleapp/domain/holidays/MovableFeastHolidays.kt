package com.dalrerex.scheduleapp.domain.holidays

import java.time.LocalDate

/** The Easter-based public holidays of the app's country: Good Friday, Easter Sunday and Pentecost. */
object MovableFeastHolidays {
    fun forYear(year: Int): List<HolidayEntry> {
        val easter = easterSunday(year)
        return listOf(
            easter.minusDays(2) to "Good Friday",
            easter to "Easter Sunday",
            easter.plusDays(49) to "Pentecost",
        ).map { (date, label) -> HolidayEntry(date.toString(), label, HolidaySource.DEFAULT) }
    }

    /** Western (Gregorian) Easter Sunday by the anonymous Gregorian computus. */
    internal fun easterSunday(year: Int): LocalDate {
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return LocalDate.of(year, month, day)
    }
}
