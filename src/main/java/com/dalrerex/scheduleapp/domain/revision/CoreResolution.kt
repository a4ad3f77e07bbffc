package com.dalrerex.scheduleapp.domain.revision

/**
 * Result of resolving a stored revision into its approved day cells.
 */
internal sealed interface CoreResolution {
    /**
     * Successful resolution, carrying the approved day cells with the raw norm value, employee
     * display name and period they belong to.
     */
    data class Loaded(
        val days: List<ApprovedDayCell>,
        val normRawValue: String,
        val employeeDisplayName: String,
        val period: String,
    ) : CoreResolution
    /** No stored revision was found. */
    data object RevisionNotStored : CoreResolution
    /** No employee matches the stored identity. */
    data object EmployeeNotFound : CoreResolution
    /** The resolution could not be completed; [reason] explains why. */
    data class IncompleteResolution(val reason: String) : CoreResolution
    /** Reading the revision failed; [reason] explains why. */
    data class ReadError(val reason: String) : CoreResolution
}
