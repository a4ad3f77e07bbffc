package com.dalrerex.scheduleapp.ui.server

/**
 * Sealed, so a when over the stage can list every case without an else branch.
 */
sealed interface MagicRosterStage {
    /**
     * Starting stage, and the default in MagicRosterUiState.
     */
    data object Idle : MagicRosterStage
    data object Matching : MagicRosterStage
    data object FetchingRevision : MagicRosterStage
    data object Activating : MagicRosterStage
    /**
     * @param isPastMonth true when the matched schedule's [period] is before the current month.
     * @param nextPeriod the next period after [period], if any.
     * @param doesNotCoverToday true when [period] does not contain today's date.
     */
    data class Success(
        val employeeDisplayName: String,
        val period: String,
        val isPastMonth: Boolean = false,
        val nextPeriod: String? = null,
        val nextActivationFailed: Boolean = false,
        val doesNotCoverToday: Boolean = false,
    ) : MagicRosterStage
    data class Failed(val message: MagicRosterMessage) : MagicRosterStage
}
