/*
 * Requires api_version; a missing revisions field decodes as an empty list.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionListResponseDto(
    val api_version: String,
    val revisions: List<RevisionDto> = emptyList()
)
