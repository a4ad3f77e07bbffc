package com.dalrerex.scheduleapp.ui.alarms

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.dalrerex.scheduleapp.data.alarms.AlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.AlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.DisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger

import java.time.format.DateTimeFormatter

/**
 * Zero-padded 24-hour clock, so 7:05 pm formats as "19:05".
 */
internal val ANCHOR_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Every dependency is handed to the ViewModel unchanged. Tests can pass in-memory stores here
 * instead of the file-backed ones.
 */
internal fun alarmsViewModelFactory(
    preferencesStore: AlarmPreferencesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    alarmSetStore: AlarmSetStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    disabledAlarmDatesStore: DisabledAlarmDatesStore,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
    // Called to stop the currently ringing alarm; a no-op by default.
    onStopActiveRing: () -> Unit = {},
): ViewModelProvider.Factory = viewModelFactory {
    // This runs only when the provider holds no AlarmsViewModel for the owner yet. A retained
    // instance keeps the stores and callback it was first created with, even if the factory is
    // rebuilt with new ones.
    initializer {
        AlarmsViewModel(
            preferencesStore = preferencesStore,
            shiftTypeAnchorStore = shiftTypeAnchorStore,
            effectiveScheduleStore = effectiveScheduleStore,
            rulesDictionaryStore = rulesDictionaryStore,
            alarmSetStore = alarmSetStore,
            scheduleDataChangeTrigger = scheduleDataChangeTrigger,
            disabledAlarmDatesStore = disabledAlarmDatesStore,
            dualMonthPreferencesStore = dualMonthPreferencesStore,
            onStopActiveRing = onStopActiveRing,
        )
    }
}
