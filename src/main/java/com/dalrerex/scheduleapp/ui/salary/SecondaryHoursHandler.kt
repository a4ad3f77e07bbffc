/*
 * Adapts the salary view model's secondary-hours callback into a plain function value for text
 * fields.
 */
package com.dalrerex.scheduleapp.ui.salary

/**
 * Secondary hours text is forwarded unparsed, even when empty or partial.
 */
internal class SecondaryHoursHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onSecondaryHoursChanged(value)
}
