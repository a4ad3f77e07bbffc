package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

/** Body inside `{ "error": { "code", "message" } }`. */
@Serializable
data class ApiErrorBodyDto(
    val code: String,
    val message: String,
)
