/*
 * Passes each toggled Boolean straight to viewModel.onOvertimePayoutEnabledChanged, so a switch
 * can use this as its callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainOvertimePayoutEnabledHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.onOvertimePayoutEnabledChanged(enabled)
}
