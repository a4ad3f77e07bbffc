/*
 * Immutable server-screen state covering pairing inputs and progress, discovery and string-keyed
 * downloads; the defaults give an unpaired, idle screen with empty inputs.
 */
package com.dalrerex.scheduleapp.ui.server

data class ServerUiState(
    val paired: PairedInfo? = null,
    val baseUrlInput: String = "",
    val pairingCodeInput: String = "",
    val deviceLabelInput: String = "",
    val pairingInProgress: Boolean = false,
    val pairingMessage: ServerMessage? = null,
    val discovery: DiscoveryUiState = DiscoveryUiState.Idle,
    val downloads: Map<String, RevisionDownloadState> = emptyMap(),
)
