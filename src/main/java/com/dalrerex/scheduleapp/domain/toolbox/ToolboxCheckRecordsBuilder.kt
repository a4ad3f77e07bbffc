/*
 * Turns each day of an effective schedule into at most one check-record row, joining the day's
 * resolved shift interval with any stored confirmation for the same raw date string. build reads
 * the clock once and hands the zone and current instant to buildRow for every day, so all days are
 * judged against one moment. buildRow returns null for any day to drop, and build discards those
 * before ordering what remains.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Builds the check-record rows, derived from the schedule and the local
 * confirmation store, newest date first.
 *
 * A shift is included once its interval end (via [ShiftTimes.resolveInterval]
 * and [ShiftTimes.intervalEndEpochMillis]) has passed. Training and
 * undetermined days are excluded.
 */
object ToolboxCheckRecordsBuilder {

    fun build(
        effectiveSchedule: EffectiveSchedule?,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        confirmedChecks: ToolboxConfirmedChecks,
        clock: Clock = Clock.systemDefaultZone()
    ): List<ToolboxCheckRecordRow> {
        if (effectiveSchedule == null) return emptyList()
        val zone = clock.zone
        // Captured once so that a shift ending partway through the build is judged the same way
        // for every day.
        val now = Instant.now(clock).toEpochMilli()
        // Sorting compares the raw date strings, and only strings that LocalDate.parse accepted
        // survive buildRow, so string order follows calendar order.
        return effectiveSchedule.days.values
            .mapNotNull { day ->
                buildRow(
                    rawDate = day.date,
                    rawCode = day.effectiveValue,
                    dictionary = dictionary,
                    numericOverrides = numericOverrides,
                    fallbackAnchors = fallbackAnchors,
                    zone = zone,
                    now = now,
                    confirmedChecks = confirmedChecks
                )
            }
            .sortedByDescending { it.date }
    }

    private fun buildRow(
        rawDate: String,
        rawCode: String,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        zone: ZoneId,
        now: Long,
        confirmedChecks: ToolboxConfirmedChecks
    ): ToolboxCheckRecordRow? {
        // An unparseable date string drops the day instead of throwing.
        val date = runCatching { LocalDate.parse(rawDate) }.getOrNull() ?: return null
        val interval = ShiftTimes.resolveInterval(
            rawCode, dictionary, numericOverrides, fallbackAnchors
        ) ?: return null
        if (interval.shiftType == ShiftType.TRAINING) return null
        // The comparison is strictly greater, so a shift whose end equals now is included; for
        // example, an end of 1000 with now at 1000 produces a row.
        if (ShiftTimes.intervalEndEpochMillis(date, interval, zone) > now) return null
        // Confirmations are looked up by the raw date text, so the store's keys must use the same
        // form as the schedule's dates.
        val check = confirmedChecks.checks[rawDate]
        // Without a stored check, the row is unconfirmed with no photo.
        return ToolboxCheckRecordRow(
            date = rawDate,
            confirmedAtEpochMillis = check?.confirmedAtEpochMillis,
            hasPhoto = check?.hasPhoto ?: false,
            photoUri = check?.photoUri
        )
    }
}
