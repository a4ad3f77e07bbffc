/*
 * Holds a decoded pairing response; no field has a default, so decoding fails unless every key is
 * present.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PairResponseDto(
    val api_version: String,
    val pairing_protocol_version: Int,
    val token_type: String,
    val device_id: String,
    val device_label: String,
    val access_token: String,
)
