package com.dalrerex.scheduleapp.domain.toolbox

/**
 * Outcome of checking whether every upcoming toolbox reminder is actually armed with the
 * system.
 *
 * `totalEnabled` only counts *upcoming* enabled sets — already-fired sets correctly have
 * nothing scheduled, so they are reported separately in [expiredCount] rather than counted
 * as a failure.
 */
data class ToolboxStateReport(
    val permissionGranted: Boolean,
    val totalEnabled: Int,
    val armedConfirmed: Int,
    val expiredCount: Int = 0,
)
