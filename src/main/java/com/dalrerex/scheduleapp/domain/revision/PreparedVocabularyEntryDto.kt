/*
 * A serializable vocabulary entry holding raw text and how often it occurs.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedVocabularyEntryDto(
    val raw_text: String,
    val occurrence_count: Int,
)
