/*
 * Holds artifact metadata; only original_filename may be omitted, and it then decodes as null.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionArtifactDto(
    val original_filename: String? = null,
    val sha256: String,
    val size_bytes: Long,
)
