/*
 * Serializable pair of artifact entries, both required, one under the pdf key and one under json.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionArtifactsDto(
    val pdf: RevisionArtifactDto,
    val json: RevisionArtifactDto,
)
