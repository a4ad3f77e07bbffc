/*
 * The outcomes of a version check: up to date, newer entries available, or one of three failure
 * kinds.
 */
package com.dalrerex.scheduleapp.domain.versioncheck

import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestEntryDto

sealed class VersionCheckResult {
    data object UpToDate : VersionCheckResult()
    /**
     * VersionCheckService builds this only with a non-empty, newest-first list.
     */
    data class UpdateAvailable(val entries: List<VersionManifestEntryDto>) : VersionCheckResult()
    data object NetworkError : VersionCheckResult()
    data object ServerError : VersionCheckResult()
    data object UnknownError : VersionCheckResult()
}
