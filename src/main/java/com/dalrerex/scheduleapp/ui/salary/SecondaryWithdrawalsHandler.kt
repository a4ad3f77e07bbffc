/*
 * Calls the same viewModel.onWithdrawalsChanged as MainWithdrawalsHandler, so both feed one
 * withdrawals value.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class SecondaryWithdrawalsHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onWithdrawalsChanged(value)
}
