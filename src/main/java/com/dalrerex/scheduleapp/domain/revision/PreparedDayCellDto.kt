/*
 * Serializable day-cell record whose snake_case property names serve directly as its JSON keys.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedDayCellDto(
    val date: String,
    val state: String,
    val raw_text: String,
    val recognition_rect: PreparedRectDto,
)
