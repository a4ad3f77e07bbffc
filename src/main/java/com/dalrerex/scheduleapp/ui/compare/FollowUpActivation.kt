/*
 * Retries activation once the user accepts a person switch, taking the revision and employee ids
 * from the earlier result rather than from the view model.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator

/**
 * Performs activation after the user confirmed switching to a different person.
 */
internal class FollowUpActivation(
    private val result: ActivateResult.RequiresConfirmationPersonSwitch,
    private val model: RevisionReviewViewModel,
) {
    /**
     * Unlike the first attempt, this call passes no dual-month flag and no clock.
     */
    suspend operator fun invoke(): ActivateResult =
        RevisionActivator.activateAfterPersonSwitchConfirmed(
            result.revisionId,
            result.employeeId,
            ActivationSource.USER_REVIEWED,
            model.revisionStore,
            model.overlayStore,
            model.activeScheduleStore,
        )
}
