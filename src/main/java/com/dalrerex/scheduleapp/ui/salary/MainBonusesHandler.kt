/*
 * Passes each bonuses text unchanged to viewModel.onBonusesChanged, as a (String) -> Unit
 * callback.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainBonusesHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onBonusesChanged(value)
}
