package com.dalrerex.scheduleapp.domain.holidays

import kotlinx.serialization.Serializable

/**
 * seededYears lists years already filled, so seeding never repeats them.
 */
@Serializable
data class PublicHolidays(
    val entries: List<HolidayEntry> = emptyList(),
    val seededYears: Set<Int> = emptySet(),
)
