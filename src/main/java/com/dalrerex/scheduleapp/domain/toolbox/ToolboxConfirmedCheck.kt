/*
 * Holds one confirmed toolbox check for a date. Kotlinx serialization fills any omitted optional
 * field from its default, so input without those fields still decodes.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxConfirmedCheck(
    val date: String,
    val confirmedAtEpochMillis: Long,
    val hasPhoto: Boolean = false,
    val photoUri: String? = null,
    val source: ToolboxCheckSource = ToolboxCheckSource.LOCAL_BUTTON,
    val fullName: String? = null
)
