/*
 * Passes each pension rate, already an Int, straight to viewModel.onPensionRateChanged as a
 * callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainPensionRateHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (Int) -> Unit {
    override fun invoke(rate: Int) = viewModel.onPensionRateChanged(rate)
}
