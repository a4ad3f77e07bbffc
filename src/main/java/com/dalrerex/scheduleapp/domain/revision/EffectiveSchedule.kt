package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/**
 * The merged "what the schedule looks like right now" snapshot for one
 * employee, keyed by work date. Built by [EffectiveScheduleRegenerator].
 */
@Serializable
data class EffectiveSchedule(
    val revisionId: String,
    val employeeId: String,
    val days: Map<String, EffectiveDayValue>,
)
