package com.dalrerex.scheduleapp.ui.manualentry

/** Cancels the pending person-switch activation. */
internal class OnPersonSwitchCancelled(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Keeps no state of its own, so repeated calls each reach the view model.
     */
    override fun invoke() = viewModel.onPersonSwitchCancelled()
}
