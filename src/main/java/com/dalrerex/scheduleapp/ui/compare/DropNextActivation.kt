/*
 * Wraps one call to RevisionActivator.activateAfterDroppingSlot: the revision id and the three
 * stores come from the view model, the employee id from the prepared DTO, and the slot to drop
 * from the pending record. The ActivateResult is returned unchanged, so the caller must handle
 * every outcome.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator

/**
 * Finishes activation after the user confirmed dropping the pending slot.
 */
internal class DropNextActivation(
    private val model: RevisionReviewViewModel,
    private val employee: PreparedEmployeeDto,
    private val pending: PendingDropNextActivation,
) {
    /**
     * The dropped revision and employee ids are passed as a pair from one pending record. The
     * source is always USER_REVIEWED.
     */
    suspend operator fun invoke(): ActivateResult =
        RevisionActivator.activateAfterDroppingSlot(
            model.revisionId,
            employee.employee_id,
            ActivationSource.USER_REVIEWED,
            pending.droppedRevisionId,
            pending.droppedEmployeeId,
            model.revisionStore,
            model.overlayStore,
            model.activeScheduleStore,
        )
}
