/*
 * Holds one server history record as date and time text, convertible to epoch milliseconds.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ToolboxServerHistoryEntry(
    val fullName: String,
    val date: String,
    val time: String,
) {
    /**
     * A parse failure of either text yields null rather than an exception.
     */
    fun epochMillis(zone: ZoneId = TOOLBOX_SERVER_ZONE): Long? {
        return runCatching {
            LocalDate.parse(date)
                .atTime(LocalTime.parse(time))
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }
}
