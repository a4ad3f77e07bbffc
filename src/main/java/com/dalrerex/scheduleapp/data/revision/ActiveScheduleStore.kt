package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule

/**
 * Persistence for [ActiveSchedule].
 *
 * One record per `(revisionId, employeeId)`.
 */
interface ActiveScheduleStore {
    /**
     * Null when no record exists for the pair.
     */
    fun get(revisionId: String, employeeId: String): ActiveSchedule?

    /** Every active schedule across all revisions and employees. */
    fun getAll(): List<ActiveSchedule>

    /**
     * Keyed by the schedule's own ids; replaces any record for that pair.
     */
    fun set(schedule: ActiveSchedule)

    /** Remove one revision's entry for one employee. */
    fun clear(revisionId: String, employeeId: String)

    /** Drop every entry. */
    fun clearAll()
}
