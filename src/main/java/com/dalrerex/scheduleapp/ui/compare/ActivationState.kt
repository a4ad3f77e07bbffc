package com.dalrerex.scheduleapp.ui.compare

/**
 * The active-employee activation flow: whose schedule the comparison is anchored to.
 */
sealed interface ActivationState {
    /**
     * Kept separate from Declined, so an unanswered prompt isn't treated as a refusal.
     */
    data object NotActivated : ActivationState

    /** The employee declined activation. */
    data object Declined : ActivationState

    data class Prompting(
        val employeeDisplayName: String,
        val period: String,
        val identityMismatch: Boolean,
        val previousIdentityName: String?,
        /** True when the prompted month is older than the current month. */
        val isPastMonth: Boolean = false,
        /** Periods dropped by switching to this person; empty when none are. */
        val personSwitchDroppedPeriods: List<String> = emptyList(),
    ) : ActivationState

    /**
     * Records whose schedule, and which month, the comparison is now anchored to.
     */
    data class Activated(
        val employeeDisplayName: String,
        val period: String,
    ) : ActivationState
}
