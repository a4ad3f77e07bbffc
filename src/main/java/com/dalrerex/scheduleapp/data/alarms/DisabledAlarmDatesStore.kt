package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.DisabledAlarmDates

/**
 * Durable storage for disabled alarm dates.
 */
public interface DisabledAlarmDatesStore {
    /**
     * Non-null: the file and no-op stores return a default DisabledAlarmDates when nothing is
     * stored.
     */
    public fun get(): DisabledAlarmDates
    public fun set(disabled: DisabledAlarmDates)
}
