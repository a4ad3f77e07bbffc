package com.dalrerex.scheduleapp.domain.summary

/** The display-only color bucket of a day's summary cell. */
sealed interface DayClassification {
    /**
     * As a sealed interface, a `when` over these three needs no else branch.
     */
    data object Off : DayClassification
    data object Undefined : DayClassification
    data object Working : DayClassification
}
