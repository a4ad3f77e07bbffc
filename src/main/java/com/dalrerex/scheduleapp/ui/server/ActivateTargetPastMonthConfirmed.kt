package com.dalrerex.scheduleapp.ui.server

import com.dalrerex.scheduleapp.data.revision.StoredRevision
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator

/** Activates the target revision, passing true as the activator's last argument. */
internal fun MagicRosterViewModel.activateTargetPastMonthConfirmed(
    stored: StoredRevision,
    employee: PreparedEmployeeDto,
    dualMonthEnabled: Boolean,
): ActivateResult =
    RevisionActivator.activate(
        stored.revisionId,
        employee.employee_id,
        ActivationSource.MAGIC_UNVERIFIED,
        revisionStore,
        overlayStore,
        activeScheduleStore,
        dualMonthEnabled,
        clock,
        true,
    )
