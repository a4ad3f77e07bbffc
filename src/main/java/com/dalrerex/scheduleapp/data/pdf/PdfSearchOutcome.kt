package com.dalrerex.scheduleapp.data.pdf

sealed interface PdfSearchOutcome {
    data class Found(val matches: List<PdfPageMatch>) : PdfSearchOutcome
    /**
     * A search that ran and found zero hits, unlike the failures below.
     */
    data object NoMatches : PdfSearchOutcome
    /** Text search isn't supported on this device. */
    data object UnsupportedOnDevice : PdfSearchOutcome
    /** The PDF couldn't be opened/processed. */
    data class Unavailable(val message: String) : PdfSearchOutcome
}
