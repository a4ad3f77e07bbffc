package com.dalrerex.scheduleapp.domain.holidays

import java.time.MonthDay

/** The public holidays of the app's country (zone Europe/Tallinn) that fall on the same date every year. */
object FixedPublicHolidays {
    private val DAYS = listOf(
        MonthDay.of(1, 1) to "New Year's Day",
        MonthDay.of(2, 24) to "Independence Day",
        MonthDay.of(5, 1) to "Spring Day",
        MonthDay.of(6, 23) to "Victory Day",
        MonthDay.of(6, 24) to "Midsummer Day",
        MonthDay.of(8, 20) to "Day of Restoration of Independence",
        MonthDay.of(12, 24) to "Christmas Eve",
        MonthDay.of(12, 25) to "Christmas Day",
        MonthDay.of(12, 26) to "Boxing Day",
    )

    fun forYear(year: Int): List<HolidayEntry> =
        DAYS.map { (day, label) -> HolidayEntry(day.atYear(year).toString(), label, HolidaySource.DEFAULT) }
}
