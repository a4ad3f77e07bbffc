package com.dalrerex.scheduleapp.ui.navigation

import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsSnapshot

/** Thin suspend wrapper over [DeviceStatsCollector.collect]. */
private suspend fun collectDeviceStatsSnapshot(
    collector: DeviceStatsCollector
): DeviceStatsSnapshot = collector.collect()
