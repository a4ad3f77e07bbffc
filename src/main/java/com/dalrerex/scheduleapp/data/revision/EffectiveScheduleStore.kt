/*
 * Declares storage for EffectiveSchedule records keyed by revision and employee id, with
 * single-record get, set and clear plus bulk getAll and clearAll.
 */
package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule

/**
 * Persistence for [EffectiveSchedule].
 *
 * One record per `(revisionId, employeeId)`.
 */
interface EffectiveScheduleStore {
    fun get(revisionId: String, employeeId: String): EffectiveSchedule?
    fun getAll(): List<EffectiveSchedule>
    fun set(schedule: EffectiveSchedule)
    fun clear(revisionId: String, employeeId: String)
    fun clearAll()
}
