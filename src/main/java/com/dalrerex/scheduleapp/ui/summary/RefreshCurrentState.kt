package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.ApprovedScheduleLoadResult

/** Recomputes full Current Month state from a loaded approved schedule. */
internal fun SummaryViewModel.refreshCurrentState(active: ActiveSchedule, result: ApprovedScheduleLoadResult): SummaryUiState =
    buildLoadedState(active, (result as ApprovedScheduleLoadResult.Loaded).schedule)
