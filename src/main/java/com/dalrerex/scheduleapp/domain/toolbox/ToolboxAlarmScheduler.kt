package com.dalrerex.scheduleapp.domain.toolbox

/** Seam over the toolbox reminder scheduler. */
interface ToolboxAlarmScheduler {
    /** (Re)schedules the wake for this reminder's slot request code. */
    fun schedule(reminder: ToolboxReminder)

    /** Cancels the wake for this slot request code. */
    fun cancel(requestCode: Int)

    /** True when this slot is still armed in the local scheduler. */
    fun isArmed(requestCode: Int): Boolean
}
