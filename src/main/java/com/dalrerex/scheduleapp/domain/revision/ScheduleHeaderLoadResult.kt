package com.dalrerex.scheduleapp.domain.revision

/**
 * Outcome of ScheduleHeaderLoader.load: the header, or a ReadError with a readable reason.
 */
sealed interface ScheduleHeaderLoadResult {
    data class Loaded(val header: ScheduleHeaderInfo) : ScheduleHeaderLoadResult

    /**
     * The prepared-data file could not be found, read or parsed. [reason]
     * describes why.
     */
    data class ReadError(val reason: String) : ScheduleHeaderLoadResult
}
