package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.DisabledAlarmDates

/**
 * Durable storage for disabled alarm dates.
 */
interface DisabledAlarmDatesStore {
    /**
     * Non-null: the file and no-op stores return a default DisabledAlarmDates when nothing is
     * stored.
     */
    fun get(): DisabledAlarmDates
    fun set(disabled: DisabledAlarmDates)
}
