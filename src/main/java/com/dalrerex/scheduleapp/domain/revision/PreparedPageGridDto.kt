/*
 * Serializable header rectangle for one page grid, identified by grid_id and page_index.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedPageGridDto(
    val grid_id: String,
    val page_index: Int,
    val header_recognition_rect: PreparedRectDto
)
