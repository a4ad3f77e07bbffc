/*
 * Models the possible outcomes of planning a schedule activation as a closed set, so an exhaustive
 * when must handle every case. Cases without data are singletons, while the others carry the
 * revision, employee and period values needed to act on or report the outcome.
 */
package com.dalrerex.scheduleapp.domain.revision

sealed interface ActiveScheduleActivationPlan {
    data object AddAsNewSlot : ActiveScheduleActivationPlan

    /**
     * Lists the slots this person switch would drop.
     */
    data class RequiresConfirmationPersonSwitch(
        val droppedSlots: List<PersonSwitchDroppedSlot>
    ) : ActiveScheduleActivationPlan

    data object ReplaceAllWithCandidate : ActiveScheduleActivationPlan

    data class ReplaceOneSlot(
        val replacedRevisionId: String,
        val replacedEmployeeId: String
    ) : ActiveScheduleActivationPlan

    data class RequiresConfirmationToDropNext(
        val droppedRevisionId: String,
        val droppedEmployeeId: String,
        val droppedPeriod: String
    ) : ActiveScheduleActivationPlan

    data class RejectedSecondSlot(
        val reason: SecondSlotRejectionReason,
        val activePeriod: String,
        val candidatePeriod: String
    ) : ActiveScheduleActivationPlan

    data class Blocked(val newerActivePeriod: String) : ActiveScheduleActivationPlan
}
