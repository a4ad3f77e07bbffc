/*
 * Builds a ViewModelProvider.Factory so the lifecycle library can create VersionCheckViewModel
 * with constructor arguments it could not supply by itself.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.TokenStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckService

/** Builds a factory that passes the same collaborators into each VersionCheckViewModel it creates. */
fun versionCheckViewModelFactory(
    preferencesStore: VersionCheckPreferencesStore,
    updateService: VersionCheckService,
    appVersion: Int,
    tokenStore: TokenStore,
    apiClient: ScheduleApiClient,
    statsCollector: DeviceStatsCollector,
): ViewModelProvider.Factory = viewModelFactory {
    // The initializer runs only when the provider has no stored instance, so after a configuration
    // change the existing view model is returned and this block does not run again.
    initializer {
        // appVersion becomes installedVersionCode and updateService becomes service, so check this
        // mapping when adding an argument.
        VersionCheckViewModel(
            preferencesStore = preferencesStore,
            service = updateService,
            installedVersionCode = appVersion,
            tokenStore = tokenStore,
            apiClient = apiClient,
            deviceStatsCollector = statsCollector,
        )
    }
}
