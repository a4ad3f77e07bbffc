package com.dalrerex.scheduleapp.ui.toolbox

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrerex.scheduleapp.data.alarms.ShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.NumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.KtorToolboxServerClient
import com.dalrerex.scheduleapp.data.toolbox.ToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxCredentialsStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerClient
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStateStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxStatusBarNotifier
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import java.time.format.DateTimeFormatter

/** Formats anchor times as HH:mm. */
private val ANCHOR_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Builds the factory for ToolboxViewModel. The default serverClient is created once per call to
 * this function, so every ViewModel this factory creates shares that one client. Leaving out
 * credentialsStore and serverStateStore plugs in the Empty stores instead.
 */
internal fun toolboxViewModelFactory(
    preferencesStore: ToolboxPreferencesStore,
    effectiveScheduleStore: EffectiveScheduleStore,
    activeScheduleStore: ActiveScheduleStore,
    rulesDictionaryStore: RulesDictionaryStore,
    reminderSetStore: ToolboxReminderSetStore,
    escalationSetStore: ToolboxReminderSetStore,
    scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    confirmedCheckStore: ToolboxConfirmedCheckStore,
    numericTimeOverridesStore: NumericTimeOverridesStore,
    shiftTypeAnchorStore: ShiftTypeAnchorStore,
    dualMonthPreferencesStore: DualMonthPreferencesStore,
    statusBarNotifier: ToolboxStatusBarNotifier,
    onToolboxDataChanged: () -> Unit = {},
    onStopActiveRing: () -> Unit = {},
    credentialsStore: ToolboxCredentialsStore = EmptyToolboxCredentialsStore,
    serverStateStore: ToolboxServerStateStore = EmptyToolboxServerStateStore,
    serverClient: ToolboxServerClient = KtorToolboxServerClient(),
): ViewModelProvider.Factory =
    viewModelFactory {
        // Runs only when the owner holds no ToolboxViewModel yet. An existing instance is reused,
        // so stores passed to a later factory never reach it.
        initializer {
            // Arguments are passed by name because reminderSetStore and escalationSetStore have
            // the same type, and swapping them by position would still compile.
            ToolboxViewModel(
                preferencesStore = preferencesStore,
                effectiveScheduleStore = effectiveScheduleStore,
                activeScheduleStore = activeScheduleStore,
                rulesDictionaryStore = rulesDictionaryStore,
                reminderSetStore = reminderSetStore,
                escalationSetStore = escalationSetStore,
                scheduleDataChangeTrigger = scheduleDataChangeTrigger,
                confirmedCheckStore = confirmedCheckStore,
                numericTimeOverridesStore = numericTimeOverridesStore,
                shiftTypeAnchorStore = shiftTypeAnchorStore,
                dualMonthPreferencesStore = dualMonthPreferencesStore,
                statusBarNotifier = statusBarNotifier,
                onToolboxDataChanged = onToolboxDataChanged,
                onStopActiveRing = onStopActiveRing,
                credentialsStore = credentialsStore,
                serverStateStore = serverStateStore,
                serverClient = serverClient,
            )
        }
    }
