package com.dalrerex.scheduleapp.ui.versioncheck

import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestEntryDto
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckResult

/**
 * UI-state for the version-check switch and the dialogs that may pop on top
 * of it.
 *
 * - [checkForUpdatesEnabled]: mirrors `VersionCheckPreferencesStore`. Flipping
 *   the switch writes through; turning it on triggers an immediate check.
 * - [isChecking]: true while a check is in flight.
 * - [missedEntries]: when a check reported an available update, the dialog
 *   listing those entries gets shown until it is dismissed.
 * - [infoResult]: when a check did not report an update, the result is kept
 *   for a one-off info dialog confirming that the check completed.
 */
data class VersionCheckUiState(
    val checkForUpdatesEnabled: Boolean = true,
    val isChecking: Boolean = false,
    val missedEntries: List<VersionManifestEntryDto>? = null,
    val infoResult: VersionCheckResult? = null,
)
