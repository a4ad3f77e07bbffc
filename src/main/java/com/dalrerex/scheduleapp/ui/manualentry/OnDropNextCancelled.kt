package com.dalrerex.scheduleapp.ui.manualentry

/** Cancels the pending drop-next activation. */
internal class OnDropNextCancelled(
    private val viewModel: ManualEntryViewModel,
) : () -> Unit {
    /**
     * Wrapping the view model lets it be passed as a () -> Unit callback.
     */
    override fun invoke() = viewModel.onDropNextCancelled()
}
