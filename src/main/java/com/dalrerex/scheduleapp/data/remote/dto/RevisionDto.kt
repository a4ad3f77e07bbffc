/*
 * Holds one schedule revision as decoded by kotlinx.serialization, tying together its artifacts,
 * downloads, warnings and identities.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; revision_id, artifacts and downloads have no
 * default, so decoding fails without them.
 */
@Serializable
data class RevisionDto(
    val revision_id: String,
    val schedule_month: String? = null,
    val uploaded_at: String? = null,
    val published_at: String? = null,
    val expires_at: String? = null,
    val artifacts: RevisionArtifactsDto,
    val page_count: Int? = null,
    val warnings: List<RevisionWarningDto> = emptyList(),
    val identities: RevisionIdentitiesDto? = null,
    val downloads: RevisionDownloadsDto,
    val is_latest: Boolean = false,
)
