/*
 * Adapts the view model's past-month cancel handler into a () -> Unit callback object.
 */
package com.dalrerex.scheduleapp.ui.manualentry

/** Cancels the pending past-month activation. */
internal class OnPastMonthActivationCancelled(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Holds no state; each call simply delegates.
     */
    override fun invoke() = viewModel.onPastMonthActivationCancelled()
}
