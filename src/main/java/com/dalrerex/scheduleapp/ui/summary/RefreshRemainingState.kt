package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule

/** Recomputes next-month summary for the remaining future schedule. */
internal fun SummaryViewModel.refreshRemainingState(remainingFuture: ActiveSchedule): NextMonthUiState =
    buildNextBlock(remainingFuture)
