package com.dalrerex.scheduleapp.domain.alarms

/**
 * The alarm state read back from the system. [armedConfirmed] counts upcoming alarms confirmed armed out of
 * [totalEnabled]; [expiredCount] counts alarms that already fired and is reported separately.
 */
data class AlarmsStateReport(
    val permissionGranted: Boolean,
    val totalEnabled: Int,
    val armedConfirmed: Int,
    val expiredCount: Int = 0,
)
