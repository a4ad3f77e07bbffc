/*
 * Serializable validator identity made of four required strings, none of which has a default
 * value.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestValidatorIdDto(
    val name: String,
    val version: String,
    val package_sha256: String,
    val entrypoint_sha256: String
)
