package com.dalrerex.scheduleapp.domain.toolbox

/** One member's row in a shift's confirmations view. */
data class ToolboxCompletionSummary(
    val fullName: String?,
    val date: String,
    val confirmedAtEpochMillis: Long,
    val source: ToolboxCheckSource,
)
