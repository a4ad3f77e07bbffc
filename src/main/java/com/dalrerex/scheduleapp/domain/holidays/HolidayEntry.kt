package com.dalrerex.scheduleapp.domain.holidays

import kotlinx.serialization.Serializable

/** One public holiday: its ISO date ("yyyy-MM-dd"), its label, and where it came from. */
@Serializable
data class HolidayEntry(
    val date: String,
    val label: String,
    val source: HolidaySource,
)
