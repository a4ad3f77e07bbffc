package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.DisabledAlarmDates

/** No-op store: always reports no disabled dates and discards writes. */
object NoOpDisabledAlarmDatesStore : DisabledAlarmDatesStore {
    override fun get(): DisabledAlarmDates = DisabledAlarmDates()
    /**
     * Writes are dropped, so get never reflects an earlier set.
     */
    override fun set(disabled: DisabledAlarmDates) = Unit
}
