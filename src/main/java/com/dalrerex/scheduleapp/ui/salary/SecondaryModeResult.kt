/*
 * Secondary Mode output: a month result plus daily and weekly pay estimates.
 */
package com.dalrerex.scheduleapp.ui.salary

data class SecondaryModeResult(
    val monthResult: Double,
    val dailyPay: Double,
    val weeklyPay: Double,
)
