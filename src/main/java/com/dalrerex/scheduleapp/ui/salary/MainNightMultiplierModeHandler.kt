/*
 * Passes each chosen NightMultiplierMode straight to viewModel.onNightMultiplierModeChanged, so a
 * mode picker can use this object as its (NightMultiplierMode) -> Unit callback.
 */
package com.dalrerex.scheduleapp.ui.salary

import com.dalrerex.scheduleapp.domain.salary.NightMultiplierMode

internal class MainNightMultiplierModeHandler(
    private val viewModel: SalaryCalculatorViewModel,
) : (NightMultiplierMode) -> Unit {
    override fun invoke(mode: NightMultiplierMode) = viewModel.onNightMultiplierModeChanged(mode)
}
