/*
 * Closed set of outcomes for one manifest fetch: the decoded manifest on success, or one of three
 * error kinds without data.
 */
package com.dalrerex.scheduleapp.data.remote

import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestDto

sealed class VersionManifestFetchResult {
    data class Success(val manifest: VersionManifestDto) : VersionManifestFetchResult()
    data object NetworkError : VersionManifestFetchResult()
    data object ServerError : VersionManifestFetchResult()
    data object UnknownError : VersionManifestFetchResult()
}
