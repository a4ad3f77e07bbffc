/*
 * Groups the hour totals, pay rate, multipliers, bonuses, withdrawals, pension and tax settings
 * into one immutable value.
 */
package com.dalrerex.scheduleapp.domain.salary

/**
 * The income tax and unemployment insurance rates default to the SalaryRateConstants values unless
 * a caller overrides them. pensionRatePercent is an Int, so only whole percents fit.
 */
data class MainModeInputs(
    val workedHours: Double,
    val overtimeHours: Double,
    val holidayHours: Double,
    val nightHours: Double,
    val hourlyRate: Double,
    val overtimeMultiplier: Double,
    val holidayMultiplier: Double,
    val nightMultiplier: Double,
    val bonuses: Double,
    val withdrawals: Double,
    val pensionRatePercent: Int,
    val taxFreeMinimum: Double,
    val incomeTaxRate: Double = SalaryRateConstants.INCOME_TAX_RATE,
    val unemploymentInsuranceRate: Double = SalaryRateConstants.UNEMPLOYMENT_INSURANCE_RATE,
)
