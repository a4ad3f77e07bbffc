package com.dalrerex.scheduleapp.data.versioncheck

import kotlinx.serialization.Serializable

/**
 * Local preferences for update checks.
 *
 * @property checkForUpdatesEnabled Whether the app checks for updates.
 */
@Serializable
data class VersionCheckPreferences(
    val checkForUpdatesEnabled: Boolean = true,
)
