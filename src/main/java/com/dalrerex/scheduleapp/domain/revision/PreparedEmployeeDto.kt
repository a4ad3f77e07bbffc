/*
 * Holds one employee row for kotlinx serialization, using the snake_case property names as the
 * serialized keys, with that row's rectangle and day cells.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedEmployeeDto(
    val employee_id: String,
    val display_name_raw: String,
    val page_index: Int,
    val grid_id: String,
    val row_recognition_rect: PreparedRectDto,
    val day_cells: List<PreparedDayCellDto>
)
