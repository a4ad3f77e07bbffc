/*
 * Turns a domain device stats snapshot into its request DTO with a single extension function.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsSnapshot

/**
 * Copies each of the seven snapshot values unchanged into the matching snake_case-named parameter,
 * with no defaults, filtering or validation.
 */
fun DeviceStatsSnapshot.toRequestDto(): DeviceStatsRequestDto =
    DeviceStatsRequestDto(
        app_version = appVersion,
        roster_title = rosterTitle,
        widget_next_day_placed = widgetNextDayPlaced,
        widget_roster_calendar_placed = widgetRosterCalendarPlaced,
        alarms_unlocked = alarmsUnlocked,
        toolbox_unlocked = toolboxUnlocked,
        auto_update_check_enabled = autoUpdateCheckEnabled,
    )
