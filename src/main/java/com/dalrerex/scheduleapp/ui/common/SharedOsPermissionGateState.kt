/*
 * Bundles the exact-alarm permission status with callbacks for granting or requesting permissions.
 */
package com.dalrerex.scheduleapp.ui.common

data class SharedOsPermissionGateState(
    val canScheduleExactAlarms: Boolean,
    val onGrantExactAlarmPermission: () -> Unit,
    val requestPermissionsIfNeeded: () -> Unit
)
