package com.dalrerex.scheduleapp.domain.revision

/**
 * Outcome of activating a revision. Modeled as a sealed interface so callers
 * can exhaustively `when` over the outcomes.
 */
sealed interface ActivateResult {

    /**
     * Activation succeeded. [activeSchedule] is the new active row; any
     * retirements that occurred as part of the activation are surfaced
     * in [retiredSlots].
     */
    data class Activated(
        val activeSchedule: ActiveSchedule,
        val retiredSlots: List<RetiredSlot> = emptyList(),
    ) : ActivateResult

    /**
     * Activation is blocked by a newer active period. [newerActivePeriod] is a
     * formatted period string suitable for display.
     */
    data class Blocked(val newerActivePeriod: String) : ActivateResult

    /**
     * The revision is not complete and therefore cannot be activated.
     */
    data object NotComplete : ActivateResult

    /**
     * A near slot exists that activation would drop. [droppedRevisionId] +
     * [droppedEmployeeId] + [droppedPeriod] identify that slot.
     */
    data class RequiresConfirmationToDropNext(
        val revisionId: String,
        val employeeId: String,
        val droppedRevisionId: String,
        val droppedEmployeeId: String,
        val droppedPeriod: String,
    ) : ActivateResult

    /**
     * The activation switches the active slot from one employee to another.
     * [droppedSlots] carries the slots the switch would deactivate.
     */
    data class RequiresConfirmationPersonSwitch(
        val revisionId: String,
        val employeeId: String,
        val droppedSlots: List<PersonSwitchDroppedSlot>,
    ) : ActivateResult

    /**
     * The activation would create a second slot; [reason] says why it was
     * rejected, alongside the active and candidate periods.
     */
    data class RejectedSecondSlot(
        val reason: SecondSlotRejectionReason,
        val activePeriod: String,
        val candidatePeriod: String,
    ) : ActivateResult

    /**
     * The activated slot lies in a past month and needs the user's confirmation.
     * [period] is the display form of the slot's period.
     */
    data class RequiresConfirmationPastMonth(
        val revisionId: String,
        val employeeId: String,
        val period: String,
    ) : ActivateResult
}
