/*
 * Computes salary estimates: the main mode builds gross pay, withholds pension and unemployment
 * shares, taxes only income above the tax-free minimum, then subtracts withdrawals, while the
 * secondary mode is a flat sum.
 */
package com.dalrerex.scheduleapp.domain.salary

/**
 * Pure salary part-calculations. "Pension Rate %" and "Unemployment %" are amounts
 * withheld from gross pay, netted off before income tax is applied.
 */
data class MainModeResult(
    val grossPay: Double,
    val pensionContribution: Double,
    val unemploymentContribution: Double,
    val approxTaxableAboveMinimum: Double,
    val estimatedIncomeTax: Double,
    val estimatedMonthlyTakeHome: Double,
    val estimatedFinalNet: Double,
)

internal fun computeMainModeResult(inputs: MainModeInputs): MainModeResult {
    /**
     * Multiplier hours add only the premium above the base rate, e.g. 10 overtime hours at rate 20
     * with multiplier 1.5 add 100.
     */
    val grossPay = inputs.workedHours * inputs.hourlyRate +
        inputs.overtimeHours * inputs.hourlyRate * (inputs.overtimeMultiplier - 1.0) +
        inputs.holidayHours * inputs.hourlyRate * (inputs.holidayMultiplier - 1.0) +
        inputs.nightHours * inputs.hourlyRate * (inputs.nightMultiplier - 1.0) +
        inputs.bonuses

    val pensionContribution = grossPay * SalaryRateConstants.pensionRateFraction(inputs.pensionRatePercent)
    /**
     * The insurance rate is applied directly as a fraction, with no percent conversion.
     */
    val unemploymentContribution = grossPay * inputs.unemploymentInsuranceRate

    val taxableIncome = grossPay - pensionContribution - unemploymentContribution
    /**
     * Clamped at zero so income under the minimum yields no tax, e.g. 800 taxable against a 1000
     * minimum gives 0.
     */
    val taxableAboveMinimum = (taxableIncome - inputs.taxFreeMinimum).coerceAtLeast(0.0)
    val incomeTax = taxableAboveMinimum * inputs.incomeTaxRate
    val afterTax = taxableIncome - incomeTax
    /**
     * Withdrawals come after tax and are not clamped, so the result can be negative.
     */
    val netPay = afterTax - inputs.withdrawals

    return MainModeResult(
        grossPay = grossPay,
        pensionContribution = pensionContribution,
        unemploymentContribution = unemploymentContribution,
        approxTaxableAboveMinimum = taxableAboveMinimum,
        estimatedIncomeTax = incomeTax,
        estimatedMonthlyTakeHome = afterTax,
        estimatedFinalNet = netPay,
    )
}

/**
 * No pension, insurance or tax deductions apply here.
 */
internal fun computeSecondaryModeResult(inputs: SecondaryModeInputs): Double =
    inputs.hours * inputs.hourlyRate + inputs.bonuses - inputs.withdrawals
