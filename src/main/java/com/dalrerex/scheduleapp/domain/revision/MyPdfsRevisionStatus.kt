/*
 * Models one stored revision's status as a closed set of four cases, so an exhaustive when must
 * cover each. All four share an id, a manual-entry flag and an optional save time, and only
 * Unreadable has no header.
 */
package com.dalrerex.scheduleapp.domain.revision

sealed interface MyPdfsRevisionStatus {
    val revisionId: String
    val isManuallyEntered: Boolean
    /**
     * Null, the default in every case, means no save time was supplied.
     */
    val lastSavedAtEpochMs: Long?

    data class ConfirmedActive(
        override val revisionId: String,
        val header: ScheduleHeaderInfo,
        val employeeId: String,
        val employeeDisplayName: String,
        override val isManuallyEntered: Boolean = false,
        override val lastSavedAtEpochMs: Long? = null
    ) : MyPdfsRevisionStatus

    /**
     * Holds a list of employees, where ConfirmedActive names exactly one.
     */
    data class ConfirmedNotActive(
        override val revisionId: String,
        val header: ScheduleHeaderInfo,
        val confirmedEmployees: List<ConfirmedEmployee>,
        override val isManuallyEntered: Boolean = false,
        override val lastSavedAtEpochMs: Long? = null
    ) : MyPdfsRevisionStatus

    data class NeedsConfirm(
        override val revisionId: String,
        val header: ScheduleHeaderInfo,
        override val isManuallyEntered: Boolean = false,
        override val lastSavedAtEpochMs: Long? = null
    ) : MyPdfsRevisionStatus

    data class Unreadable(
        override val revisionId: String,
        val reason: String,
        override val isManuallyEntered: Boolean = false,
        override val lastSavedAtEpochMs: Long? = null
    ) : MyPdfsRevisionStatus
}
