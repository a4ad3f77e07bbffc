package com.dalrerex.scheduleapp.domain.toolbox

/** Per-date confirmation status carried alongside a tracked shift. */
data class TrackedShiftRow(
    val date: String,
    val confirmedAtEpochMillis: Long?,
    val hasPhoto: Boolean,
    val photoUri: String?,
    /** How this date was confirmed. Null when unknown or unconfirmed. */
    val source: ToolboxCheckSource? = null,
    /** Name on the confirmation record. */
    val fullName: String? = null,
) {
    /**
     * Depends only on the timestamp; a photo without a timestamp still reads as unconfirmed.
     */
    val confirmed: Boolean get() = confirmedAtEpochMillis != null
}
