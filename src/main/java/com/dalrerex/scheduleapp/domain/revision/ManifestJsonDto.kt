/*
 * Holds a sha256 string and byte count; property names serve directly as the serialized keys.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestJsonDto(
    val sha256: String,
    val size_bytes: Long,
)
