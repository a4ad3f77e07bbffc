/*
 * Holds a device's app version, optional roster title and on/off widget and feature flags as one
 * serializable request.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys; only roster_title may be null.
 */
@Serializable
data class DeviceStatsRequestDto(
    val app_version: String,
    val roster_title: String?,
    val widget_next_day_placed: Boolean,
    val widget_roster_calendar_placed: Boolean,
    val alarms_unlocked: Boolean,
    val toolbox_unlocked: Boolean,
    val auto_update_check_enabled: Boolean
)
