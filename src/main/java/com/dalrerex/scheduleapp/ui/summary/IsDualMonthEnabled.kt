package com.dalrerex.scheduleapp.ui.summary

/** Whether the summary should show the two-month (Current + Next) view. */
internal fun SummaryViewModel.isDualMonthEnabled(): Boolean = dualMonthPreferencesStore.get().enabled
