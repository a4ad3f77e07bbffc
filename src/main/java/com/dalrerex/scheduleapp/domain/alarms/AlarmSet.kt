package com.dalrerex.scheduleapp.domain.alarms

import kotlinx.serialization.Serializable

/**
 * The alarms computed for one revision and employee, keyed by string, together with a hash over the
 * inputs they were built from (see [computeAlarmSourceHash]).
 */
@Serializable
data class AlarmSet(
    val revisionId: String,
    val employeeId: String,
    val alarms: Map<String, ScheduledAlarm> = emptyMap(),
    val sourceHash: String = "",
)

/**
 * Turns an ISO date (yyyy-MM-dd) into an integer request code by dropping the dashes,
 * e.g. 2024-03-05 becomes 20240305.
 */
fun requestCodeForDate(isoDate: String): Int = isoDate.replace("-", "").toInt()
