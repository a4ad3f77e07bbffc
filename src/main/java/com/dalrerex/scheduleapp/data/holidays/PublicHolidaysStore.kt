package com.dalrerex.scheduleapp.data.holidays

import com.dalrerex.scheduleapp.domain.holidays.PublicHolidays

/** Persists the seeded [PublicHolidays]. */
interface PublicHolidaysStore {

    /** The current store, with the defaults for any schedule-period year not yet represented (including the rolling
     *  years around today) seeded in and persisted. */
    fun get(): PublicHolidays

    /**
     * Overwrites the persisted holidays as given; any missing years are seeded on the next get.
     */
    fun set(holidays: PublicHolidays)

    /** Discard the stored public holidays and reseed the defaults for every year a revision references, plus the
     *  rolling years around today. Returns the fresh, persisted holidays. */
    fun resetToDefault(): PublicHolidays
}
