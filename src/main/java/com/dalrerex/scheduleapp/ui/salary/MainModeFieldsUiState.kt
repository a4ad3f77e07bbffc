/*
 * Holds the main salary form's inputs as one immutable snapshot; most stay unparsed text, while
 * pension rate, night multiplier mode and overtime payout are already typed.
 */
package com.dalrerex.scheduleapp.ui.salary

import com.dalrerex.scheduleapp.domain.salary.NightMultiplierMode

/**
 * As a data class, copy changes one field and keeps the rest.
 */
data class MainModeFieldsUiState(
    val hourlyRateText: String,
    val workedHoursText: String,
    val normHoursText: String,
    val overtimeHoursText: String,
    val nightHoursText: String,
    val holidayHoursText: String,
    val nightMultiplierMode: NightMultiplierMode,
    val overtimeMultiplierText: String,
    val holidayMultiplierText: String,
    val bonusesText: String,
    val withdrawalsText: String,
    val pensionRatePercent: Int,
    val taxFreeMinimumText: String,
    val overtimePayoutEnabled: Boolean,
    val incomeTaxRateText: String,
    val unemploymentInsuranceRateText: String
)
