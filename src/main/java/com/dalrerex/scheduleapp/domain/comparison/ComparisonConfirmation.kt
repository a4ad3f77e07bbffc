package com.dalrerex.scheduleapp.domain.comparison

/**
 * State of the user's confirmation step for a comparison.
 */
sealed interface ComparisonConfirmation {
    /** Default state: not confirmed yet. */
    data object NotConfirmed : ComparisonConfirmation

    /** User confirmed that the schedule matches. */
    data class Matches(val employeeDisplayName: String) : ComparisonConfirmation

    /** User reported a mismatch. */
    data class MismatchFound(val employeeDisplayName: String) : ComparisonConfirmation
}
