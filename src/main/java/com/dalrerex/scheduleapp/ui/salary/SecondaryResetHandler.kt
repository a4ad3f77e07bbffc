/*
 * Calls the same onResetToComputedDefaults as MainResetHandler; either one triggers the same
 * reset.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class SecondaryResetHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onResetToComputedDefaults()
}
