package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

/** Full JSON shape: `{ "error": { "code", "message" } }`. */
@Serializable
data class ApiErrorEnvelopeDto(
    val error: ApiErrorBodyDto,
)
