/*
 * Holds Secondary Mode's only editable field, kept as raw text.
 */
package com.dalrerex.scheduleapp.ui.salary

data class SecondaryModeFieldsUiState(
    val hoursText: String,
)
