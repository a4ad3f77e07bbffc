@file:JvmName("RulesViewModelKt")

package com.dalrerex.scheduleapp.ui.rules

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.holidays.PublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger

/**
 * Builds a factory that passes the same store and trigger instances into each RulesViewModel it
 * creates.
 */
fun rulesViewModelFactory(
    store: RulesDictionaryStore,
    numericTimeOverridesStore: NumericTimeOverridesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    publicHolidaysStore: PublicHolidaysStore,
    networkSettingsStore: ToolboxNetworkSettingsStore
): ViewModelProvider.Factory = viewModelFactory {
    // The initializer runs only when the provider needs a new instance; an existing RulesViewModel
    // in the same owner is reused, so its state survives configuration changes.
    initializer {
        RulesViewModel(
            store = store,
            numericTimeOverridesStore = numericTimeOverridesStore,
            shiftTypeAnchorStore = shiftTypeAnchorStore,
            effectiveScheduleStore = effectiveScheduleStore,
            scheduleDataChangeTrigger = scheduleDataChangeTrigger,
            publicHolidaysStore = publicHolidaysStore,
            networkSettingsStore = networkSettingsStore
        )
    }
}
