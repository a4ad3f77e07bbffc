package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary

import java.time.Clock

/**
 * Arms the two shift-pointer edge wakes from the effective schedule.
 *
 * Regeneration is the whole mechanism: cancel both codes, compute the pointer from the
 * current effective schedule through [TrackedShiftResolver], re-arm what it reports.
 */
object ShiftPointerWakeRegenerator {

    // Own fixed request codes for the two edge wakes.
    const val SHIFT_END_REQUEST_CODE = -900_000_001
    /**
     * Negative and distinct from each other; reasonFor relies on both staying unique.
     */
    const val NEXT_START_REQUEST_CODE = -900_000_002

    /** Maps a fired edge request code back to its reason; null for foreign codes. */
    fun reasonFor(requestCode: Int): ShiftPointerWakeReason? = when (requestCode) {
        SHIFT_END_REQUEST_CODE -> ShiftPointerWakeReason.SHIFT_END
        NEXT_START_REQUEST_CODE -> ShiftPointerWakeReason.NEXT_START
        else -> null
    }

    fun regenerate(
        effectiveSchedule: EffectiveSchedule?,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        confirmedChecks: ToolboxConfirmedChecks,
        scheduler: ShiftPointerWakeScheduler,
        clock: Clock = Clock.systemDefaultZone()
    ) {
        // Cancel first, so no wake from an earlier schedule survives, even when the schedule is
        // null or an edge is not reported.
        scheduler.cancel(SHIFT_END_REQUEST_CODE)
        scheduler.cancel(NEXT_START_REQUEST_CODE)
        // With no schedule, both edge wakes stay cancelled and nothing is re-armed.
        if (effectiveSchedule == null) return
        val state = TrackedShiftResolver.resolve(
            listOfNotNull(effectiveSchedule),
            dictionary,
            numericOverrides,
            fallbackAnchors,
            confirmedChecks,
            clock
        )
        // Each edge is armed only when the resolver reports it; a null leaves that code cancelled.
        state.trackedShiftEndEpochMillis?.let {
            scheduler.schedule(SHIFT_END_REQUEST_CODE, it)
        }
        state.nextShiftStartEpochMillis?.let {
            scheduler.schedule(NEXT_START_REQUEST_CODE, it)
        }
    }
}
