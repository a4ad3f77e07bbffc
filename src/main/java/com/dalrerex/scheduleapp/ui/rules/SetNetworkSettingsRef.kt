package com.dalrerex.scheduleapp.ui.rules

/**
 * Arguments pass through in order, so swapping first and second swaps the settings.
 */
internal class SetNetworkSettingsRef(private val viewModel: RulesViewModel) : Function2<String, String, Unit> {
    override fun invoke(first: String, second: String) =
        viewModel.setNetworkSettings(first, second)
}
