/*
 * Holds pay and deduction settings with defaults, and maps each night multiplier mode to its
 * factor.
 */
package com.dalrerex.scheduleapp.domain.salary

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a key falls back to that default.
 */
@Serializable
data class SalaryPreferences(
    val hourlyRateEurPerHour: Double = 0.0,
    val pensionIIRatePercent: Int = 0,
    val nightMultiplierMode: NightMultiplierMode = NightMultiplierMode.BM,

    val overtimeMultiplier: Double = 1.5,
    val holidayMultiplier: Double = 2.0,

    val bonuses: Double = 0.0,
    val withdrawals: Double = 0.0,
    val overtimePayoutEnabled: Boolean = true,

    // Deductions (percentages).
    val incomeTaxRatePercent: Double = 22.0,
    val unemploymentInsuranceRatePercent: Double = 1.6
)

/**
 * The when covers every mode without an else, so adding a mode breaks compilation until it gets a
 * factor here.
 */
fun NightMultiplierMode.multiplier(): Double = when (this) {
    NightMultiplierMode.LM -> 1.3
    NightMultiplierMode.BM -> 1.5
}
