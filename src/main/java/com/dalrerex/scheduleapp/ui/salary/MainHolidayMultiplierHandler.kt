/*
 * Passes each holiday multiplier text unchanged to viewModel.onHolidayMultiplierChanged as a
 * callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainHolidayMultiplierHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHolidayMultiplierChanged(value)
}
