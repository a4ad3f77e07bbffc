package com.dalrerex.scheduleapp.ui.server

import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsSnapshot

/** Collects the device stats snapshot to report. */
internal suspend fun MagicRosterViewModel.collectDeviceStatsSnapshot(): DeviceStatsSnapshot =
    deviceStatsCollector.collect()
