/*
 * A no-argument callback that asks the view model to reset to computed defaults.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainResetHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onResetToComputedDefaults()
}
