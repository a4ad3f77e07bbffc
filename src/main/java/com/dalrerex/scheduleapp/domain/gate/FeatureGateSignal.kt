package com.dalrerex.scheduleapp.domain.gate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide signal that an Alarms/Toolbox gate flag was changed. Readers of the gate flags
 * (the bottom bar) key on [version] and re-read the preference files when it moves.
 */
object FeatureGateSignal {
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    fun bump() {
        _version.update { it + 1 }
    }
}
