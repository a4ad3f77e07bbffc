/*
 * Calls the same viewModel.onBonusesChanged as MainBonusesHandler, so both feed one bonuses value.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class SecondaryBonusesHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onBonusesChanged(value)
}
