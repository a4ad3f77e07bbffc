package com.dalrerex.scheduleapp.domain.alarms

interface AlarmScheduler {
    /** Schedules [alarm] to fire at [ScheduledAlarm.fireAtEpochMillis]. */
    fun schedule(alarm: ScheduledAlarm)

    /**
     * Takes the request code stored on the scheduled alarm.
     */
    fun cancel(requestCode: Int)

    /** `true` if an alarm for [requestCode] is currently scheduled. */
    fun isArmed(requestCode: Int): Boolean
}
