/*
 * Holds the immutable state of a screen for entering one month's values by hand, with free text
 * keyed by date, palette and fill choices, load and save status, and three optional pending
 * activations.
 */
package com.dalrerex.scheduleapp.ui.manualentry

import java.time.LocalDate
import java.time.YearMonth

/**
 * Defaults are taken at construction: period is the month after the current one, the palette
 * offers an empty entry, "8" and "10", and each nullable error or pending field starts as null.
 */
data class ManualEntryUiState(
    val period: YearMonth = YearMonth.now().plusMonths(1),
    val employeeDisplayName: String = "",
    val normRawValue: String = "",
    val dayValues: Map<LocalDate, String> = emptyMap(),
    val fillAllValue: String = "10",
    val isEditMode: Boolean = false,
    val loadError: String? = null,
    val armedValue: String = "",
    val paletteValues: List<String> = listOf("", "8", "10"),
    val freeTextInput: String = "",
    val saving: Boolean = false,
    val saveError: String? = null,
    val pendingThirdMonthActivation: ManualEntryPendingThirdMonthActivation? = null,
    val pendingPastMonthActivation: ManualEntryPendingPastMonthActivation? = null,
    val pendingPersonSwitchActivation: ManualEntryPendingPersonSwitchActivation? = null,
    val saved: Boolean = false,
)
