package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.CombinedEffectiveDayMap
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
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
 * Resolves "the shift we're tracking" — the most recent non-training shift
 * whose start time is at or before now — together with the next upcoming shift.
 * The tracked shift is CURRENT until its end time and LAST afterwards.
 *
 * Pure object — no dependencies beyond the injected [Clock].
 */
object TrackedShiftResolver {
    fun resolve(
        activeSchedules: List<EffectiveSchedule>,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        confirmedChecks: ToolboxConfirmedChecks,
        clock: Clock = Clock.systemDefaultZone(),
    ): TrackedShiftState {
        // Nothing to merge, so every field is null.
        if (activeSchedules.isEmpty()) return TrackedShiftState(null, null, null, null, null)

        // Now, shift starts and shift ends all use the clock's zone so the millis comparisons line
        // up.
        val zone = clock.zone
        val nowMillis = Instant.now(clock).toEpochMilli()

        // Walk every active roster's days and resolve each day's start/end anchors.
        // Training is excluded from the tracked shift but still counts as a next shift.
        val merged = CombinedEffectiveDayMap.merge(activeSchedules)
        // Days whose date text fails to parse are dropped. The date sort makes lastOrNull and
        // firstOrNull below pick chronologically.
        val allShifts = merged.values
            .mapNotNull { day ->
                val date = runCatching { LocalDate.parse(day.date) }.getOrNull() ?: return@mapNotNull null
                date to day
            }
            .sortedBy { (date, _) -> date }
            .mapNotNull { (date, day) -> matchWorkingDay(date, day, dictionary, numericOverrides, fallbackAnchors, zone) }
        val workingShifts = allShifts.filter { it.shiftType != ShiftType.TRAINING }

        // A shift starting exactly at now is already tracked.
        val trackedNow = workingShifts.lastOrNull { it.startEpochMillis <= nowMillis }
        // At the exact end millisecond the phase flips to LAST.
        val trackedPhase = trackedNow?.let { tracked ->
            if (nowMillis < tracked.endEpochMillis) ShiftPhase.CURRENT else ShiftPhase.LAST
        }

        // Next shift = the first shift whose start falls strictly after both the
        // tracked shift's start and now (so while a shift is still in progress,
        // "Up next" is the FOLLOWING shift, not a re-entry of the current one).
        val nextAfter = trackedNow?.startEpochMillis ?: nowMillis
        // A tracked start is never after now, so the anchor is always now or later.
        val anchor = nextAfter.coerceAtLeast(nowMillis)
        // Searches allShifts, so a training shift can be next even though it is never tracked.
        // Strict '>' keeps a shift starting exactly now out of "next".
        val nextShift = allShifts.firstOrNull { it.startEpochMillis > anchor }

        return TrackedShiftState(
            tracked = trackedNow?.let { trackedRow(it.date, confirmedChecks) },
            trackedPhase = trackedPhase,
            trackedShiftEndEpochMillis = trackedNow?.endEpochMillis?.takeIf { trackedPhase == ShiftPhase.CURRENT },
            nextDate = nextShift?.date,
            nextShiftStartEpochMillis = nextShift?.startEpochMillis,
        )
    }

    /** Resolves one effective day to a [WorkingShift], or null when the day
     *  has no resolvable shift interval. */
    private fun matchWorkingDay(
        date: LocalDate,
        day: EffectiveDayValue,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        zone: ZoneId,
    ): WorkingShift? {
        // Days with no resolvable interval are skipped and never tracked or next.
        val resolved = ShiftTimes.resolveInterval(day.effectiveValue, dictionary, numericOverrides, fallbackAnchors)
            ?: return null
        return WorkingShift(
            date = day.date,
            shiftType = resolved.shiftType,
            startEpochMillis = ShiftTimes.startEpochMillis(date, resolved.start, zone),
            endEpochMillis = ShiftTimes.endEpochMillis(date, resolved.start, resolved.hours, zone),
        )
    }

    /** Looks up the per-date confirm/photo fields from [confirmedChecks] and
     *  folds them onto [date]. */
    private fun trackedRow(date: String, confirmedChecks: ToolboxConfirmedChecks): TrackedShiftRow {
        // Looked up by the shift's date text; with no entry the row is unconfirmed and hasPhoto is
        // false.
        val check = confirmedChecks.checks[date]
        return TrackedShiftRow(
            date = date,
            confirmedAtEpochMillis = check?.confirmedAtEpochMillis,
            hasPhoto = check?.hasPhoto ?: false,
            photoUri = check?.photoUri,
            source = check?.source,
            fullName = check?.fullName,
        )
    }
}
