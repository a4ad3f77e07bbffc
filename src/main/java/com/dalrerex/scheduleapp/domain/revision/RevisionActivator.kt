/*
 * Turns an approved revision into an active schedule slot held in the ActiveScheduleStore.
 * activate loads the approved snapshot and the stored revision, builds the new ActiveSchedule, and
 * asks ActiveScheduleActivationPolicy for a plan. It then either writes to the store or returns a
 * result asking the caller to confirm. The two follow-up methods do the write once the user has
 * confirmed. They do not consult the policy or the past-month check again. Every write path clears
 * slots before calling set and reports the cleared slots as RetiredSlot entries.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import java.time.Clock

object RevisionActivator {

    fun activate(
        revisionId: String,
        employeeId: String,
        activationSource: ActivationSource,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
        dualMonthEnabled: Boolean = false,
        clock: Clock = Clock.systemDefaultZone(),
        pastMonthConfirmed: Boolean = false,
    ): ActivateResult {
        // When no snapshot can be built, the method returns NotComplete before touching any store.
        val snapshot = ApprovedScheduleLoader.snapshotForActivation(
            revisionId, employeeId, revisionStore, overlayStore,
        ) ?: return ActivateResult.NotComplete

        // The revision is read separately for its PDF and JSON hashes; if it is missing, the
        // result is also NotComplete even though a snapshot existed.
        val revision = revisionStore.get(revisionId) ?: return ActivateResult.NotComplete
        // The activation timestamp comes from System.currentTimeMillis, so the clock parameter
        // affects only the policy and the past-month check.
        val newActive = ActiveSchedule(
            revisionId = revisionId,
            pdfSha256 = revision.pdfSha256,
            jsonSha256 = revision.jsonSha256,
            employeeId = employeeId,
            employeeDisplayName = snapshot.employeeDisplayName,
            period = snapshot.period,
            activatedAtEpochMs = System.currentTimeMillis(),
            activationSource = activationSource,
        )

        // The slots are read once, before any write, and the same list feeds both the policy and
        // the retired list below.
        val existing = activeScheduleStore.getAll()
        val plan = ActiveScheduleActivationPolicy.resolve(
            dualMonthEnabled = dualMonthEnabled,
            activeSchedules = existing,
            candidateRevisionId = revisionId,
            candidateEmployeeId = employeeId,
            candidatePeriod = snapshot.period,
            clock = clock,
            candidateEmployeeDisplayName = snapshot.employeeDisplayName,
        )

        when (plan) {
            is ActiveScheduleActivationPlan.ReplaceAllWithCandidate -> {
                // The past-month check applies only on this plan; the caller re-invokes activate
                // with pastMonthConfirmed set to true to proceed.
                if (!pastMonthConfirmed && PastMonthActivationCheck.isPast(snapshot.period, clock)) {
                    return ActivateResult.RequiresConfirmationPastMonth(
                        revisionId, employeeId, snapshot.period,
                    )
                }
                // The candidate's own slot is left out of the retired list, so re-activating it is
                // not reported as retiring it. For example, slots (r1,e1) and (r2,e1) with
                // candidate (r1,e1) give retired [(r2,e1)].
                val retired = existing
                    .filterNot { it.revisionId == revisionId && it.employeeId == employeeId }
                    .map { RetiredSlot(it.revisionId, it.employeeId) }
                // clearAll runs before set, so the candidate ends up as the only slot.
                activeScheduleStore.clearAll()
                activeScheduleStore.set(newActive)
                return ActivateResult.Activated(newActive, retiredSlots = retired)
            }
            is ActiveScheduleActivationPlan.ReplaceOneSlot -> {
                // Only the slot the policy named is cleared and reported; other slots stay.
                activeScheduleStore.clear(plan.replacedRevisionId, plan.replacedEmployeeId)
                activeScheduleStore.set(newActive)
                return ActivateResult.Activated(
                    activeSchedule = newActive,
                    retiredSlots = listOf(
                        RetiredSlot(plan.replacedRevisionId, plan.replacedEmployeeId),
                    ),
                )
            }
            is ActiveScheduleActivationPlan.AddAsNewSlot -> {
                // Nothing is cleared, so no slot is reported as retired.
                activeScheduleStore.set(newActive)
                return ActivateResult.Activated(newActive)
            }
            is ActiveScheduleActivationPlan.RequiresConfirmationToDropNext -> {
                // Nothing is written here; after confirmation the caller passes the dropped ids to
                // activateAfterDroppingSlot.
                return ActivateResult.RequiresConfirmationToDropNext(
                    revisionId = revisionId,
                    employeeId = employeeId,
                    droppedRevisionId = plan.droppedRevisionId,
                    droppedEmployeeId = plan.droppedEmployeeId,
                    droppedPeriod = plan.droppedPeriod,
                )
            }
            is ActiveScheduleActivationPlan.RequiresConfirmationPersonSwitch -> {
                // Nothing is written here; after confirmation the caller uses
                // activateAfterPersonSwitchConfirmed.
                return ActivateResult.RequiresConfirmationPersonSwitch(
                    revisionId = revisionId,
                    employeeId = employeeId,
                    droppedSlots = plan.droppedSlots,
                )
            }
            is ActiveScheduleActivationPlan.Blocked -> {
                // Blocked and RejectedSecondSlot leave the store unchanged.
                return ActivateResult.Blocked(plan.newerActivePeriod)
            }
            is ActiveScheduleActivationPlan.RejectedSecondSlot -> {
                return ActivateResult.RejectedSecondSlot(
                    plan.reason, plan.activePeriod, plan.candidatePeriod,
                )
            }
        }
    }

    /**
     * Activates the candidate after dropping an existing slot.
     */
    fun activateAfterDroppingSlot(
        revisionId: String,
        employeeId: String,
        activationSource: ActivationSource,
        dropRevisionId: String,
        dropEmployeeId: String,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
    ): ActivateResult {
        // These are the same NotComplete guards as in activate, but the policy and the past-month
        // check are not run again.
        val snapshot = ApprovedScheduleLoader.snapshotForActivation(
            revisionId, employeeId, revisionStore, overlayStore,
        ) ?: return ActivateResult.NotComplete
        val revision = revisionStore.get(revisionId) ?: return ActivateResult.NotComplete
        val newActive = ActiveSchedule(
            revisionId = revisionId,
            pdfSha256 = revision.pdfSha256,
            jsonSha256 = revision.jsonSha256,
            employeeId = employeeId,
            employeeDisplayName = snapshot.employeeDisplayName,
            period = snapshot.period,
            activatedAtEpochMs = System.currentTimeMillis(),
            activationSource = activationSource,
        )
        // The given slot is reported as retired whether or not the store held it.
        activeScheduleStore.clear(dropRevisionId, dropEmployeeId)
        activeScheduleStore.set(newActive)
        return ActivateResult.Activated(
            activeSchedule = newActive,
            retiredSlots = listOf(RetiredSlot(dropRevisionId, dropEmployeeId)),
        )
    }

    /**
     * Activates the candidate after the user confirms a person switch:
     * all existing slots are retired before the candidate takes over.
     */
    fun activateAfterPersonSwitchConfirmed(
        revisionId: String,
        employeeId: String,
        activationSource: ActivationSource,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
    ): ActivateResult {
        val snapshot = ApprovedScheduleLoader.snapshotForActivation(
            revisionId, employeeId, revisionStore, overlayStore,
        ) ?: return ActivateResult.NotComplete
        val revision = revisionStore.get(revisionId) ?: return ActivateResult.NotComplete
        val newActive = ActiveSchedule(
            revisionId = revisionId,
            pdfSha256 = revision.pdfSha256,
            jsonSha256 = revision.jsonSha256,
            employeeId = employeeId,
            employeeDisplayName = snapshot.employeeDisplayName,
            period = snapshot.period,
            activatedAtEpochMs = System.currentTimeMillis(),
            activationSource = activationSource,
        )
        // This matches the ReplaceAllWithCandidate branch: every slot except the candidate's own
        // is reported as retired, then the store is cleared.
        val existing = activeScheduleStore.getAll()
            .filterNot { it.revisionId == revisionId && it.employeeId == employeeId }
        val retired = existing.map { RetiredSlot(it.revisionId, it.employeeId) }
        activeScheduleStore.clearAll()
        activeScheduleStore.set(newActive)
        return ActivateResult.Activated(newActive, retiredSlots = retired)
    }
}
