/*
 * Passes each hourly rate text unchanged to viewModel.onHourlyRateChanged, as a (String) -> Unit
 * callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainHourlyRateHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHourlyRateChanged(value)
}
