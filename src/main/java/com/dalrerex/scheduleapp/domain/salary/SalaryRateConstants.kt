package com.dalrerex.scheduleapp.domain.salary

object SalaryRateConstants {
    const val DEFAULT_TAX_FREE_MINIMUM_EUR = 700.0

    /** Единый подоходный 22 %. */
    const val INCOME_TAX_RATE = 0.22

    /** Страхование на случай безработицы сотрудника 1,6 %. */
    const val UNEMPLOYMENT_INSURANCE_RATE = 0.016

    /** Допустимые ставки II пенсионного фонда. */
    val PENSION_II_RATE_OPTIONS_PERCENT = listOf(0, 2, 4, 6)

    /**
     * Whole percent to fraction, e.g. 6 → 0.06; any Int passes, not only listed options.
     */
    fun pensionRateFraction(percent: Int): Double = percent / 100.0
}
