/*
 * Sealed set of discovery states, so a when expression over them must cover all four cases.
 */
package com.dalrerex.scheduleapp.ui.server

sealed interface DiscoveryUiState {
    data object Idle : DiscoveryUiState

    data object Loading : DiscoveryUiState

    data class Loaded(
        val revisions: List<RevisionRow>,
    ) : DiscoveryUiState

    data class Error(
        val message: ServerMessage,
    ) : DiscoveryUiState
}
