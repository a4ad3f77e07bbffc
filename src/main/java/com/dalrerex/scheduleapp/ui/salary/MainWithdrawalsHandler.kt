/*
 * Passes each withdrawals text unchanged to viewModel.onWithdrawalsChanged, as a (String) -> Unit
 * callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainWithdrawalsHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onWithdrawalsChanged(value)
}
