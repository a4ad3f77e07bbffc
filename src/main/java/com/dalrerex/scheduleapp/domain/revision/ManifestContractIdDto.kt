/*
 * Serializable id, version and SHA-256 string identifying one contract entry.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestContractIdDto(
    val id: String,
    val version: String,
    val sha256: String,
)
