package com.dalrerex.scheduleapp.domain.toolbox

/**
 * The resolved "shift we're tracking" plus the next upcoming shift.
 */
data class TrackedShiftState(
    /** The shift currently tracked (most recent non-training shift starting at or
     *  before now), or null when there is none. */
    val tracked: TrackedShiftRow?,
    /** Where `now` sits relative to [tracked] — underway or already ended
     *  (null when there's no shift tracked). */
    val trackedPhase: ShiftPhase?,
    /** Epoch millis of the tracked shift's END — only set while it's underway,
     *  so callers can show an "ends in …" countdown; null once the shift ends. */
    val trackedShiftEndEpochMillis: Long?,
    /** The next upcoming shift (date + start time), or null when there's no
     *  shift starting after now. */
    val nextDate: String?,
    val nextShiftStartEpochMillis: Long?,
)
