package com.dalrerex.scheduleapp.ui.compare

/**
 * Reads whether the dual-month preference is enabled.
 */
internal class DualMonthEnabled(
    private val model: RevisionReviewViewModel,
) {
    /**
     * Reads the stored preferences on every call; nothing is cached here.
     */
    suspend operator fun invoke(): Boolean = model.dualMonthPreferencesStore.get().enabled
}
