package com.dalrerex.scheduleapp.domain.salary

/** Справочные часы для вторичного режима. */
data class SecondaryModeReferenceHours(
    val averageWeekHours: Double,
    val isPartialWeekFallback: Boolean,
) {
    /**
     * Divides by seven calendar days, not workdays: 35 hours give 5.0.
     */
    val averageDayHours: Double get() = averageWeekHours / 7.0
}
