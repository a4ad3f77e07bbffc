package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.TokenStore
import com.dalrerex.scheduleapp.data.remote.dto.toRequestDto
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferences
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckResult
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the version-check switch. Reads + writes the enable-flag
 * persistently, kicks off [VersionCheckService.check] for the installed
 * version code when the switch is turned on, and surfaces the result as a
 * one-shot dialog.
 */
class VersionCheckViewModel(
    private val preferencesStore: VersionCheckPreferencesStore,
    private val service: VersionCheckService,
    private val installedVersionCode: Int,
    private val tokenStore: TokenStore,
    private val apiClient: ScheduleApiClient,
    private val deviceStatsCollector: DeviceStatsCollector,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * The stored flag is read once, synchronously, at construction; later changes made to the
     * store elsewhere are not picked up.
     */
    private val _uiState = MutableStateFlow(
        VersionCheckUiState(
            checkForUpdatesEnabled = preferencesStore.get().checkForUpdatesEnabled,
        ),
    )
    val uiState: StateFlow<VersionCheckUiState> = _uiState.asStateFlow()

    /**
     * User toggled the switch. In addition to persisting the choice we
     * trigger an immediate check when the switch is turned on.
     */
    fun onSwitchToggled(checked: Boolean) {
        preferencesStore.set(VersionCheckPreferences(checkForUpdatesEnabled = checked))
        _uiState.update { it.copy(checkForUpdatesEnabled = checked) }
        // Turning the switch off only stores the choice; a check already in flight keeps running
        // and still shows its dialog.
        if (checked) runImmediateCheck()
    }

    private fun runImmediateCheck() {
        // Re-entry guard: turning the switch on again while a check is in flight starts nothing,
        // because isChecking is cleared only when that check returns a result.
        if (_uiState.value.isChecking) return
        _uiState.update { it.copy(isChecking = true) }
        // Reporting runs in its own coroutine, so the check does not wait
        // for it.
        reportDeviceStatsDetached()
        viewModelScope.launch {
            val result = service.check(installedVersionCode = installedVersionCode)
            when (result) {
                is VersionCheckResult.UpdateAvailable -> _uiState.update {
                    // Each branch clears isChecking in the same update that sets the dialog field,
                    // so the UI never sees a finished check without its result.
                    it.copy(isChecking = false, missedEntries = result.entries)
                }
                else -> _uiState.update {
                    it.copy(isChecking = false, infoResult = result)
                }
            }
        }
    }

    /**
     * Sends a fresh device-stats report to the paired server, if there is
     * one. The stored server and the snapshot are read on [ioDispatcher].
     * The POST is wrapped in `runCatching` so a failure is ignored and does
     * not affect the version check.
     */
    private fun reportDeviceStatsDetached() {
        viewModelScope.launch {
            // A null read means there is no paired server, so the report is skipped; the version
            // check still runs.
            val stored = withContext(ioDispatcher) { tokenStore.read() } ?: return@launch
            val snapshot = withContext(ioDispatcher) { deviceStatsCollector.collect() }
            runCatching {
                apiClient.reportDeviceStats(
                    baseUrl = stored.baseUrl,
                    token = stored.accessToken,
                    stats = snapshot.toRequestDto(),
                )
            }
        }
    }

    /** Clears the missed entries once the update dialog is dismissed. */
    fun onVersionUpdateDialogDismissed() {
        _uiState.update { it.copy(missedEntries = null) }
    }

    /** Clears the info result once the info dialog is dismissed. */
    fun onInfoDialogDismissed() {
        _uiState.update { it.copy(infoResult = null) }
    }

    /**
     * The client is closed only when it implements AutoCloseable; otherwise nothing is released
     * here.
     */
    override fun onCleared() {
        (apiClient as? AutoCloseable)?.close()
    }
}
