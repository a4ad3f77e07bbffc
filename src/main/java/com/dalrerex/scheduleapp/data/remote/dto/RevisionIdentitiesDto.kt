/*
 * Keeps four optional fields as raw JSON, left uninterpreted; any field missing from the payload
 * decodes as null.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RevisionIdentitiesDto(
    val manifest: JsonElement? = null,
    val prepared_data_schema: JsonElement? = null,
    val preparation_profile: JsonElement? = null,
    val validator: JsonElement? = null
)
