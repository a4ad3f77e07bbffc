/*
 * Outcome of loading an approved schedule: either the loaded schedule or a kind of failure.
 */
package com.dalrerex.scheduleapp.domain.revision

sealed interface ApprovedScheduleLoadResult {
    data class Loaded(
        val schedule: ApprovedSelectedEmployeeSchedule,
    ) : ApprovedScheduleLoadResult

    /**
     * Each failure case keeps the active schedule that was being loaded, and IncompleteResolution
     * and ReadError also carry a text reason.
     */
    data class RevisionNotStored(
        val activeSchedule: ActiveSchedule,
    ) : ApprovedScheduleLoadResult

    data class EmployeeNotFound(
        val activeSchedule: ActiveSchedule,
    ) : ApprovedScheduleLoadResult

    data class IncompleteResolution(
        val activeSchedule: ActiveSchedule,
        val reason: String,
    ) : ApprovedScheduleLoadResult

    data class ReadError(
        val activeSchedule: ActiveSchedule,
        val reason: String,
    ) : ApprovedScheduleLoadResult
}
