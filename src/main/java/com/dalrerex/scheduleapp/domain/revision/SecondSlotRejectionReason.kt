package com.dalrerex.scheduleapp.domain.revision

/**
 * Why a second-slot candidate may not be assigned.
 */
enum class SecondSlotRejectionReason {
    /** The currently active slot's source month is not the current month. */
    ACTIVE_SLOT_NOT_CURRENT_MONTH,

    /** The candidate's source month is not the month after the current one. */
    CANDIDATE_NOT_NEXT_MONTH,

    /** The candidate's source month is not the current month. */
    CANDIDATE_NOT_CURRENT_MONTH,
}
