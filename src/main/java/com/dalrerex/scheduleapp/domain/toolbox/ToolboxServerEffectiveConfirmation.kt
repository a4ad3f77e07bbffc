/*
 * Serializable pairing of a shift date string with one server history entry.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxServerEffectiveConfirmation(
    val shiftDate: String,
    val serverEntry: ToolboxServerHistoryEntry,
)
