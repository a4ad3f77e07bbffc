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
