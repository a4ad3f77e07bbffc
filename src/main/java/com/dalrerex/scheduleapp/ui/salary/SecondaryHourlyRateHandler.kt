/*
 * Calls the same viewModel.onHourlyRateChanged as MainHourlyRateHandler, so both feed one hourly
 * rate.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class SecondaryHourlyRateHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHourlyRateChanged(value)
}
