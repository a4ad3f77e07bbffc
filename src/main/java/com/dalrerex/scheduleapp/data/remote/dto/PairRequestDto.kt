/*
 * Carries a pairing code together with a device label as one serializable request.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PairRequestDto(
    val pairing_code: String,
    val device_label: String
)
