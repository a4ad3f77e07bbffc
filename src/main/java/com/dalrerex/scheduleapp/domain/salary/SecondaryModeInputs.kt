/*
 * Plain holder for hours, hourly rate, bonuses and withdrawals figures.
 */
package com.dalrerex.scheduleapp.domain.salary

data class SecondaryModeInputs(
    val hours: Double,
    val hourlyRate: Double,
    val bonuses: Double,
    val withdrawals: Double,
)
