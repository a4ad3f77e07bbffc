/*
 * Exposes RulesViewModel.resetHolidaysToDefault as a no-argument function object for callers
 * expecting Function0.
 */
package com.dalrerex.scheduleapp.ui.rules

internal class ResetHolidaysRef(private val viewModel: RulesViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.resetHolidaysToDefault()
}
