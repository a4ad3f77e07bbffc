/*
 * Cancels the midnight wake under its fixed request code, then schedules it again for the next
 * start of day.
 */
package com.dalrerex.scheduleapp.domain.widget

import java.time.Clock
import java.time.LocalDate

object WidgetMidnightWakeRegenerator {
    const val REQUEST_CODE = -900_000_003

    fun regenerate(scheduler: WidgetMidnightWakeScheduler, clock: Clock = Clock.systemDefaultZone()) {
        scheduler.cancel(REQUEST_CODE)
        // At 23:59 the wake falls one minute later, at 00:00 in the clock's zone.
        val fire = LocalDate.now(clock)
            .plusDays(1)
            .atStartOfDay(clock.zone)
            .toInstant()
            .toEpochMilli()
        scheduler.schedule(REQUEST_CODE, fire)
    }
}
