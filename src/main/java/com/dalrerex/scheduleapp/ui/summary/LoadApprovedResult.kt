package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoadResult
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoader

/** Loads approved schedule for month via ApprovedScheduleLoader. */
internal fun SummaryViewModel.loadApprovedResult(active: ActiveSchedule): ApprovedScheduleLoadResult =
    ApprovedScheduleLoader.load(
        active,
        revisionStore,
        overlayStore
    )
