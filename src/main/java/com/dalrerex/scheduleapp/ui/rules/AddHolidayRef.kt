/*
 * Wraps RulesViewModel.addHoliday as a two-argument function object, forwarding the date and name
 * unchanged.
 */
package com.dalrerex.scheduleapp.ui.rules

import java.time.LocalDate

internal class AddHolidayRef(private val viewModel: RulesViewModel) : Function2<LocalDate, String, Unit> {
    override fun invoke(date: LocalDate, name: String) =
        viewModel.addHoliday(date, name)
}
