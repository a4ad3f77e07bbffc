/*
 * A row in a stacked month list: either a month heading or one week's items.
 */
package com.dalrerex.scheduleapp.domain.summary

sealed class StackedMonthRow<out T> {
    /**
     * Because of out T, this Nothing-typed heading fits a list of rows of any element type.
     */
    data class MonthHeading(val label: String) : StackedMonthRow<Nothing>()
    data class WeekRow<T>(val week: List<T>) : StackedMonthRow<T>()
}
