/*
 * Reads the stored dual-month preference and returns its enabled flag.
 */
package com.dalrerex.scheduleapp.ui.server

internal suspend fun MagicRosterViewModel.loadDualMonthEnabled() =
    dualMonthPreferencesStore.get().enabled
