/*
 * Pairs the latest version entry with a history list that decodes as empty when the field is
 * absent.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class VersionManifestDto(
    val latest: VersionManifestEntryDto,
    val history: List<VersionManifestEntryDto> = emptyList()
)
