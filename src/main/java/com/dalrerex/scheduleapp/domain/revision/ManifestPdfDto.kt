/*
 * Holds original filename, sha256 string and byte count; snake_case property names are the
 * serialized keys.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestPdfDto(
    val original_filename: String,
    val sha256: String,
    val size_bytes: Long,
)
