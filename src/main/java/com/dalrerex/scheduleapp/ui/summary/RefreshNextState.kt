package com.dalrerex.scheduleapp.ui.summary

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule

/** Recomputes next-month summary. */
internal fun SummaryViewModel.refreshNextState(next: ActiveSchedule): NextMonthUiState =
    buildNextBlock(next)
