package com.dalrerex.scheduleapp.ui.salary

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.dalrerex.scheduleapp.data.holidays.PublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.salary.SalaryPreferencesStore

// Accepts a comma as decimal separator; anything unparsable counts as zero.
fun parseOrZero(text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

// Whole numbers are shown without a fractional part.
fun formatNumber(value: Double): String {
    // toLong truncates toward zero, so 2.5 gives 2 and fails the check, printing "2.5", while 3.0
    // prints "3". NaN and infinities also fail it and print as Double does.
    val whole = value.toLong()
    return if (value == whole.toDouble()) whole.toString() else value.toString()
}

/**
 * The factory only forwards its arguments; it owns none of the stores.
 */
fun salaryCalculatorViewModelFactory(
    revisionId: String,
    employeeId: String,
    activeScheduleStore: ActiveScheduleStore,
    revisionStore: LocalRevisionStore,
    overlayStore: ReviewOverlayStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    publicHolidaysStore: PublicHolidaysStore,
    salaryPreferencesStore: SalaryPreferencesStore,
): ViewModelProvider.Factory = viewModelFactory {
    // Each creation builds a new view model from the same captured ids and stores.
    initializer {
        SalaryCalculatorViewModel(
            revisionId = revisionId,
            employeeId = employeeId,
            activeScheduleStore = activeScheduleStore,
            revisionStore = revisionStore,
            overlayStore = overlayStore,
            effectiveScheduleStore = effectiveScheduleStore,
            rulesDictionaryStore = rulesDictionaryStore,
            publicHolidaysStore = publicHolidaysStore,
            salaryPreferencesStore = salaryPreferencesStore,
        )
    }
}
