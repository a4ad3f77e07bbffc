/*
 * Defines the app's navigation destinations, each pairing a route string with a title resource,
 * icon, sort position and visibility flags, and derives the start destination and the ordered list
 * of visible primary destinations from those flags.
 */
package com.dalrerex.scheduleapp.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalrerex.scheduleapp.R

/**
 * isGateable defaults to false, so only Alarms and Toolbox set it to true.
 */
enum class ScheduleAppDestination(
    val route: String,
    @param:StringRes val titleRes: Int,
    val icon: ImageVector,
    val order: Int,
    val isCurrentlyVisible: Boolean,
    val isGateable: Boolean = false
) {
    Import("import", R.string.destination_import, Icons.Filled.FileDownload, 0, true),
    MyPdfs("my_pdfs", R.string.destination_my_pdfs, Icons.Filled.Folder, 1, true),
    Schedule("schedule", R.string.destination_schedule, Icons.Filled.DateRange, 2, true),
    Rules("rules", R.string.destination_rules, Icons.Filled.CheckCircle, 3, true),
    Alarms("alarms", R.string.destination_alarms, Icons.Filled.Notifications, 4, true, true),
    Toolbox("toolbox", R.string.destination_toolbox, Icons.Filled.Build, 5, true, true),
    /**
     * Projects has isCurrentlyVisible false, so currentPrimaryDestinations leaves it out even
     * though it keeps a route.
     */
    Projects("projects", R.string.destination_projects, Icons.Filled.Person, 6, false);

    companion object {
        val startDestination = Import

        /**
         * Filtering then sorting by order gives Import, MyPdfs, Schedule, Rules, Alarms, Toolbox,
         * so the order field, not declaration position, sets the sequence.
         */
        val currentPrimaryDestinations = ScheduleAppDestination.entries
            .filter { it.isCurrentlyVisible }
            .sortedBy { it.order }
    }
}
