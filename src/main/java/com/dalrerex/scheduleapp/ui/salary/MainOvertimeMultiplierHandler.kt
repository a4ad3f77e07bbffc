/*
 * Passes each overtime multiplier text unchanged to viewModel.onOvertimeMultiplierChanged, as a
 * (String) -> Unit callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainOvertimeMultiplierHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onOvertimeMultiplierChanged(value)
}
