/*
 * Builds a DeviceStatsSnapshot from stored active schedules, three preference stores and two
 * injected suspend probes for widget placement. collect resolves the current schedule through
 * ActiveScheduleSlotResolver, turns it into a title, then reads each store and probe once.
 */
package com.dalrerex.scheduleapp.domain.devicestats

import com.dalrerex.scheduleapp.data.alarms.AlarmPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleSlotResolver
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel

/**
 * Gathers local (on-device) diagnostic stats.
 */
class DeviceStatsCollector(
    private val activeScheduleStore: ActiveScheduleStore,
    private val alarmPreferencesStore: AlarmPreferencesStore,
    private val toolboxPreferencesStore: ToolboxPreferencesStore,
    private val versionCheckPreferencesStore: VersionCheckPreferencesStore,
    private val appVersion: String,
    private val isWidgetNextDayPlaced: suspend () -> Boolean,
    private val isWidgetRosterCalendarPlaced: suspend () -> Boolean,
) {
    /**
     * Suspends for store reads and widget probes; nothing is cached, so every call reflects
     * current state.
     */
    suspend fun collect(): DeviceStatsSnapshot {
        val activeSchedules = activeScheduleStore.getAll()
        val trio = ActiveScheduleSlotResolver.resolve(activeSchedules)
        val current = trio.current
        // Null when the resolver yields no current schedule; otherwise the period label, an em
        // dash, then the employee name.
        val rosterTitle: String? = current?.let {
            "${formatPeriodLabel(it.period)} — ${it.employeeDisplayName}"
        }
        // Arguments evaluate top to bottom, so both widget probes run sequentially before the
        // preference stores are read.
        return DeviceStatsSnapshot(
            appVersion = appVersion,
            rosterTitle = rosterTitle,
            widgetNextDayPlaced = isWidgetNextDayPlaced(),
            widgetRosterCalendarPlaced = isWidgetRosterCalendarPlaced(),
            alarmsUnlocked = alarmPreferencesStore.get().gateUnlocked,
            toolboxUnlocked = toolboxPreferencesStore.get().gateUnlocked,
            autoUpdateCheckEnabled = versionCheckPreferencesStore.get().checkForUpdatesEnabled,
        )
    }
}
