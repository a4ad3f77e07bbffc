package com.dalrerex.scheduleapp.domain.alarms

import java.time.LocalTime

private const val MINUTES_PER_DAY = 1440

/**
 * Subtracts [offsetMinutes] from [anchor], wrapping across midnight (e.g. 04:00 minus 60 minutes is 03:00,
 * 00:30 minus 60 minutes is 23:30). Only hour and minute of the anchor are used.
 */
fun computeDrumTime(anchor: LocalTime, offsetMinutes: Int): LocalTime {
    val anchorMinutes = anchor.hour * 60 + anchor.minute
    // Kotlin's % keeps the dividend's sign, so the result is shifted back into 0..1439: 00:30
    // minus 60 gives -30, then 1410, which is 23:30.
    val resolvedMinutes = ((anchorMinutes - offsetMinutes) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
    return LocalTime.of(resolvedMinutes / 60, resolvedMinutes % 60)
}

/**
 * E.g. 150 minutes gives 2 here and 30 from offsetMinutesPart; negative totals give negative
 * parts.
 */
fun offsetHoursPart(totalMinutes: Int): Int = totalMinutes / 60

fun offsetMinutesPart(totalMinutes: Int): Int = totalMinutes % 60

/**
 * The offset in minutes from [drum] back to [anchor] (anchor minus drum), wrapped into 0..1439; the inverse
 * of [computeDrumTime]. Only hour and minute of both times are used.
 */
fun computeOffsetMinutes(anchor: LocalTime, drum: LocalTime): Int {
    val anchorMinutes = anchor.hour * 60 + anchor.minute
    val drumMinutes = drum.hour * 60 + drum.minute
    // Equal times give 0, never 1440.
    return ((anchorMinutes - drumMinutes) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
}
