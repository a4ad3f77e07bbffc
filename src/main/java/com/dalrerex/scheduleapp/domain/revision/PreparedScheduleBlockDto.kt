/*
 * Holds one schedule period's employees, page grids and observed value vocabulary as serializable
 * data.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedScheduleBlockDto(
    val period: String,
    val source_month_text: String? = null,
    val employees: List<PreparedEmployeeDto>,
    val page_grids: List<PreparedPageGridDto>,
    val observed_value_vocabulary: List<PreparedVocabularyEntryDto>,
    val norm: PreparedSourceFieldDto? = null,
    val updated: PreparedSourceFieldDto? = null,
)
