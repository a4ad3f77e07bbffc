package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry

/** Outcome of a history check or a confirmation: the server history (newest first) or a failure. */
sealed interface ToolboxServerResult {
    data class Success(val history: List<ToolboxServerHistoryEntry>) : ToolboxServerResult

    data class Failure(
        val kind: ToolboxServerFailureKind,
        val message: String,
    ) : ToolboxServerResult
}
