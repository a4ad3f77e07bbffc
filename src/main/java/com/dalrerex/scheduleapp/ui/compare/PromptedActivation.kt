/*
 * Makes the first activation request for the view model's revision and the chosen employee, using
 * the dual-month flag supplied at construction and the model's clock.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator

/**
 * Activates the reviewed revision for the selected employee.
 */
internal class PromptedActivation(
    private val model: RevisionReviewViewModel,
    private val employee: PreparedEmployeeDto,
    private val dualMonthEnabled: Boolean,
) {
    /**
     * The ActivateResult is returned without inspection. A RequiresConfirmationPersonSwitch result
     * is the input that FollowUpActivation takes for its retry.
     */
    suspend operator fun invoke(): ActivateResult =
        RevisionActivator.activate(
            model.revisionId,
            employee.employee_id,
            ActivationSource.USER_REVIEWED,
            model.revisionStore,
            model.overlayStore,
            model.activeScheduleStore,
            dualMonthEnabled,
            model.clock,
            true,
        )
}
