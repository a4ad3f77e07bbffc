/*
 * A serializable pair of a state string and the raw text for one source field.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedSourceFieldDto(
    val state: String,
    val raw_text: String,
)
