/*
 * Holds when a manifest's retention ends, kept as unparsed text.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestRetentionDto(
    val expires_at: String
)
