/*
 * Passes each unemployment insurance rate text unchanged to
 * viewModel.onUnemploymentInsuranceRateChanged; the block body returns Unit explicitly.
 */
package com.dalrerex.scheduleapp.ui.salary

internal class MainUnemploymentInsuranceRateHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onUnemploymentInsuranceRateChanged(value)
    }
}
