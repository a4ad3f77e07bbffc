/*
 * Three next-month outcomes; only Available carries a NextMonthBlock.
 */
package com.dalrerex.scheduleapp.ui.summary

sealed interface NextMonthUiState {
    data class Available(val block: NextMonthBlock) : NextMonthUiState

    data object NotScheduled : NextMonthUiState

    data class Unavailable(val message: String) : NextMonthUiState
}
