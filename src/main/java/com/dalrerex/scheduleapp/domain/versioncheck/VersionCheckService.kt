/*
 * Runs one version check by fetching the manifest with a client and mapping the fetch result onto
 * a VersionCheckResult. On success, the entries newer than the installed code decide whether an
 * update is available.
 */
package com.dalrerex.scheduleapp.domain.versioncheck

import com.dalrerex.scheduleapp.data.remote.VersionCheckClient
import com.dalrerex.scheduleapp.data.remote.VersionManifestFetchResult

class VersionCheckService(
    private val clientProvider: () -> VersionCheckClient = { VersionCheckClient() }
) {
    suspend fun check(installedVersionCode: Int): VersionCheckResult {
        // use closes the client after the when returns, and also when the fetch throws.
        clientProvider().use { client ->
            return when (val result = client.fetchVersionManifest()) {
                is VersionManifestFetchResult.Success -> {
                    val missed = missedVersionEntries(result.manifest, installedVersionCode)
                    if (missed.isEmpty()) {
                        VersionCheckResult.UpToDate
                    } else {
                        VersionCheckResult.UpdateAvailable(missed)
                    }
                }

                VersionManifestFetchResult.NetworkError -> VersionCheckResult.NetworkError
                VersionManifestFetchResult.ServerError -> VersionCheckResult.ServerError
                VersionManifestFetchResult.UnknownError -> VersionCheckResult.UnknownError
            }
        }
    }
}
