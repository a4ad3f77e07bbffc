/*
 * Builds the message shown after alarm settings are saved. It returns fixed text when there is no
 * alarm, otherwise the fire time in the clock's zone, with a today or tomorrow suffix.
 */
package com.dalrerex.scheduleapp.domain.alarms

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

private val CONFIRMATION_FORMATTER = DateTimeFormatter.ofPattern("EEE, MMM d, HH:mm", Locale.getDefault())

fun formatNextOccurrenceConfirmation(
    nearestAlarm: ScheduledAlarm?,
    clock: Clock = Clock.systemDefaultZone(),
): String {
    if (nearestAlarm == null) return "Alarm settings saved — no upcoming shift of this type in the current schedule yet."
    val zone = clock.zone
    val fireAt = Instant.ofEpochMilli(nearestAlarm.fireAtEpochMillis).atZone(zone)
    val today = LocalDate.now(clock)
    // Counts calendar dates, not 24-hour spans. A 00:30 fire time seen at 23:50 the day before
    // gives 1, so it says "tomorrow".
    val daysAway = ChronoUnit.DAYS.between(today, fireAt.toLocalDate())
    val trailing = when (daysAway) {
        0L -> " — that's today"
        1L -> " — that's tomorrow"
        else -> ""
    }
    return "Alarm set for ${fireAt.format(CONFIRMATION_FORMATTER)}$trailing"
}
