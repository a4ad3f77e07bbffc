package com.dalrerex.scheduleapp.domain.devicestats

/** Snapshot of local on-device stats. */
data class DeviceStatsSnapshot(
    val appVersion: String,
    /** Period label and employee name of the current schedule, or null when there is none. */
    val rosterTitle: String?,
    /** True when the next-day widget is placed. */
    val widgetNextDayPlaced: Boolean,
    /** True when the roster-calendar widget is placed. */
    val widgetRosterCalendarPlaced: Boolean,
    val alarmsUnlocked: Boolean,
    val toolboxUnlocked: Boolean,
    /** Mirrors the check-for-updates user preference. */
    val autoUpdateCheckEnabled: Boolean,
)
