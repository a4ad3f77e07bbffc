/*
 * Earliest active schedule and the one after it; either is null when absent.
 */
package com.dalrerex.scheduleapp.domain.revision

data class ActiveScheduleSlots(
    val current: ActiveSchedule?,
    val next: ActiveSchedule?,
)
