package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule

/** Caches public holiday dates and reloads all active schedules. */
internal fun SummaryViewModel.refreshAllActive(): List<ActiveSchedule> {
    // The holiday cache is replaced on every call, before active schedules are loaded.
    cachedHolidayDates = publicHolidaysStore.get().dates()
    return activeScheduleStore.getAll()
}
