package com.dalrerex.scheduleapp.data.remote.dto

import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsSnapshot

/**
 * Copies each snapshot field by name into the request body, passing every value through unchanged.
 */
fun DeviceStatsSnapshot.toRequestDto(): DeviceStatsRequestDto =
    DeviceStatsRequestDto(
        appVersion = appVersion,
        rosterTitle = rosterTitle,
        widgetNextDayPlaced = widgetNextDayPlaced,
        widgetRosterCalendarPlaced = widgetRosterCalendarPlaced,
        alarmsUnlocked = alarmsUnlocked,
        toolboxUnlocked = toolboxUnlocked,
        autoUpdateCheckEnabled = autoUpdateCheckEnabled,
    )
