/*
 * Schedules or cancels a wake by request code at an epoch-millisecond time.
 */
package com.dalrerex.scheduleapp.domain.widget

interface WidgetMidnightWakeScheduler {
    fun schedule(requestCode: Int, fireAtEpochMillis: Long)
    fun cancel(requestCode: Int)
}
