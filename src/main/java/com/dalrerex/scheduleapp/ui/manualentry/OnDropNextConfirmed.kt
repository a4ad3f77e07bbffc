package com.dalrerex.scheduleapp.ui.manualentry

/** Confirms the pending drop-next activation. */
internal class OnDropNextConfirmed(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Expression body must yield Unit to satisfy the () -> Unit override.
     */
    override fun invoke() = viewModel.onDropNextConfirmed()
}
