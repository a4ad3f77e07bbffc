package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Wire shape of one entry in the version manifest. [version] and [versionCode] are
 * required; [releasedAt] and [notes] are optional.
 */
@Serializable
data class VersionManifestEntryDto(
    val version: String,
    val versionCode: Int,
    val releasedAt: String? = null,
    val notes: List<String> = emptyList(),
)
