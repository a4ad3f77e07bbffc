package com.dalrerex.scheduleapp.ui.manualentry

/** Confirms the pending person-switch activation. */
internal class OnPersonSwitchConfirmed(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Passable as a plain () -> Unit callback; every call reaches the view model.
     */
    override fun invoke() = viewModel.onPersonSwitchConfirmed()
}
