/*
 * Passes each tax-free minimum text unchanged to viewModel.onTaxFreeMinimumChanged; the block body
 * returns Unit explicitly.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainTaxFreeMinimumHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onTaxFreeMinimumChanged(value)
    }
}
