/*
 * Wraps the period block under a single schedule key for serialization.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class PreparedScheduleDto(
    val schedule: PreparedScheduleBlockDto,
)
