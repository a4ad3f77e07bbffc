/*
 * Serializable per-employee, per-revision reminder map keyed by string, empty when none given.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxReminderSet(
    val revisionId: String,
    val employeeId: String,
    val reminders: Map<String, ToolboxReminder> = emptyMap(),
    val sourceHash: String = "",
)
