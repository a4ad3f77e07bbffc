package com.dalrerex.scheduleapp.ui.compare

/**
 * Why an activation of the active employee identity was refused.
 */
sealed interface ActivationBlockedReason {
    /** The target month is older than an already-active, newer month. */
    data class BlockedOlderMonth(val newerActivePeriod: String) : ActivationBlockedReason

    /** The candidate month isn't the current month. */
    data class RejectedCandidateNotCurrentMonth(val activePeriod: String) : ActivationBlockedReason

    /** The active month isn't the current month. */
    data class RejectedActiveNotCurrentMonth(val activePeriod: String) : ActivationBlockedReason

    /** The candidate month isn't the month following the active one. */
    data class RejectedCandidateNotNextMonth(val activePeriod: String) : ActivationBlockedReason

    /** The activation itself failed. */
    data object ActivateFailed : ActivationBlockedReason
}
