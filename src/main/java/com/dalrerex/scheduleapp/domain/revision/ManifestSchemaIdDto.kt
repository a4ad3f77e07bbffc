/*
 * Pairs a schema's name and version with its schema_id string.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestSchemaIdDto(
    val name: String,
    val version: String,
    val schema_id: String
)
