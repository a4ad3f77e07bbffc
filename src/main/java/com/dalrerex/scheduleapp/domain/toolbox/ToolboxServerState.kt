package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

/**
 * Stored server-backed toolbox confirmation set.
 *
 * Every field has a default, so a partially stored record still decodes. `history` holds the
 * server history entries and `effectiveConfirmations` the confirmations in effect when the
 * state was fetched at `fetchedAtEpochMillis`.
 */
@Serializable
data class ToolboxServerState(
    val history: List<ToolboxServerHistoryEntry> = emptyList(),
    val fetchedAtEpochMillis: Long = 0L,
    val mechanicId: String = "",
    val serverOrigin: String = "",
    val effectiveConfirmations: List<ToolboxServerEffectiveConfirmation> = emptyList(),
    val mappingContextHash: String = "",
)
