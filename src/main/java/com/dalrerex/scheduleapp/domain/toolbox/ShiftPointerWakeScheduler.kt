package com.dalrerex.scheduleapp.domain.toolbox

/** Seam over the shift-pointer edge alarms. */
interface ShiftPointerWakeScheduler {
    /**
     * fireAtEpochMillis is an absolute epoch time, not a delay.
     */
    fun schedule(requestCode: Int, fireAtEpochMillis: Long)
    fun cancel(requestCode: Int)
}
