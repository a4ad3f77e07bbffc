/*
 * Stores alarm sets on the device, keyed by revision id and employee id, with listing and clearing
 * of the whole store.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet

/** Device-local persistence for scheduled alarm sets. */
interface AlarmSetStore {
    fun set(alarmSet: AlarmSet)
    fun get(revisionId: String, employeeId: String): AlarmSet?
    fun getAll(): List<AlarmSet>
    fun clear(revisionId: String, employeeId: String)
    fun clearAll()
}
