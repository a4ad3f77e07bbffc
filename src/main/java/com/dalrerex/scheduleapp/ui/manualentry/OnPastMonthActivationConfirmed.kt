/*
 * Adapts the view model's past-month confirm handler into a () -> Unit callback object.
 */
package com.dalrerex.scheduleapp.ui.manualentry

/** Confirms the pending past-month activation. */
internal class OnPastMonthActivationConfirmed(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Holds no state; each call simply delegates.
     */
    override fun invoke() = viewModel.onPastMonthActivationConfirmed()
}
