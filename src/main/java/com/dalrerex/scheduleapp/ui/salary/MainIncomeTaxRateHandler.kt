/*
 * Passes each income tax rate text unchanged to viewModel.onIncomeTaxRateChanged as a callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainIncomeTaxRateHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onIncomeTaxRateChanged(value)
}
