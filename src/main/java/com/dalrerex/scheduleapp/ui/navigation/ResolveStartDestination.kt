package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import java.io.File

/**
 * Decides the initial route from the persisted active schedule: a non-empty
 * schedule goes straight to the schedule screen; otherwise the user is sent
 * to import.
 */
internal suspend fun resolveStartDestination(
    appContext: Context
): String {
    // Same directory that retireAndRefreshAlarms reconciles into, so both names must change
    // together.
    val activeScheduleStore = FileActiveScheduleStore(
        rootDir = File(appContext.filesDir, "active_schedule")
    )
    val coverage = activeScheduleStore.getAll()
    // Any empty coverage, whatever its cause, lands on Import.
    return if (coverage.isNotEmpty()) {
        ScheduleAppDestination.Schedule.route
    } else {
        ScheduleAppDestination.Import.route
    }
}
