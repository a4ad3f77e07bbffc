package com.dalrerex.scheduleapp.domain.toolbox

/** One past, non-training shift's toolbox-check state. */
data class ToolboxCheckRecordRow(
    val date: String,
    val confirmedAtEpochMillis: Long?,
    val hasPhoto: Boolean,
    val photoUri: String?,
) {
    /**
     * Confirmed exactly when a timestamp exists; hasPhoto is tracked independently of this.
     */
    val confirmed: Boolean get() = confirmedAtEpochMillis != null
}
