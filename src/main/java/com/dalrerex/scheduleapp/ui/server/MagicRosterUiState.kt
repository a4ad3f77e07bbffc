/*
 * Holds the typed name query and the current stage, which start as an empty string and Idle.
 */
package com.dalrerex.scheduleapp.ui.server

data class MagicRosterUiState(
    val nameQuery: String = "",
    val stage: MagicRosterStage = MagicRosterStage.Idle,
)
