package com.dalrerex.scheduleapp.ui.rules

/**
 * Arguments pass through in order, so swapping requiredSsid and requiredUrl swaps the settings.
 */
internal class SetNetworkSettingsRef(private val viewModel: RulesViewModel) : Function2<String, String, Unit> {
    override fun invoke(requiredSsid: String, requiredUrl: String) =
        viewModel.setNetworkSettings(requiredSsid, requiredUrl)
}
