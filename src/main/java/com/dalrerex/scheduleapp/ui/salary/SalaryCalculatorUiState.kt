/*
 * Models the salary calculator screen as exactly one of three states: Loading before any data is
 * read, Unavailable with a message for the user, or Loaded with both modes' fields and results.
 */
package com.dalrerex.scheduleapp.ui.salary

import com.dalrerex.scheduleapp.domain.salary.MainModeResult
import com.dalrerex.scheduleapp.domain.salary.SecondaryModeReferenceHours

sealed interface SalaryCalculatorUiState {
    data object Loading : SalaryCalculatorUiState

    data class Unavailable(
        val message: String,
    ) : SalaryCalculatorUiState

    /**
     * Loaded carries the fields and results of both modes at once, so switching modes only changes
     * mode and needs no recomputation.
     */
    data class Loaded(
        val employeeDisplayName: String,
        val period: String,
        val mode: SalaryCalculatorMode,
        val mainFields: MainModeFieldsUiState,
        val mainResult: MainModeResult,
        val secondaryFields: SecondaryModeFieldsUiState,
        val secondaryReferenceHours: SecondaryModeReferenceHours,
        val secondaryResult: SecondaryModeResult,
    ) : SalaryCalculatorUiState
}
