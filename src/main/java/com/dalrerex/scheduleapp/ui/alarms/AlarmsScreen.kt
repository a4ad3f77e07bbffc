package com.dalrerex.scheduleapp.ui.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.AlarmRingService
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.alarms.FileDisabledAlarmDatesStore
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmArmedStatus
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.formatAlarmsStateReport
import com.dalrerex.scheduleapp.domain.alarms.formatAlarmsWithdrawalReport
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.ui.alarms.AlarmsScreenLabels as Labels
import com.dalrerex.scheduleapp.ui.common.CollapsibleCard
import com.dalrerex.scheduleapp.ui.common.DualMonthFallbackNoticeDialog
import com.dalrerex.scheduleapp.ui.common.FeatureGateDialog
import com.dalrerex.scheduleapp.ui.common.FeatureGatePlaceholder
import com.dalrerex.scheduleapp.ui.common.LabeledSwitch
import com.dalrerex.scheduleapp.ui.common.SharedOsPermissionGate
import com.dalrerex.scheduleapp.ui.common.SoundDialog
import com.dalrerex.scheduleapp.ui.common.SoundDialogLabels
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.ui.common.rememberSharedOsPermissionGateState
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Alarms tab: the opt-in gate, one card per shift type (start time, offset, drum, alarm and
 * notification toggles, Set), the upcoming alarms with a switch per date, the system state
 * reports and the alarm sound. [onNavigateToRules] opens the Rules tab for codes with no rule.
 */
@Composable
fun AlarmsScreen(onNavigateToRules: () -> Unit) {
    val context = LocalContext.current
    // Stores get the application context, so the ViewModel never holds the Activity.
    val appContext = context.applicationContext
    val filesDir = appContext.filesDir
    val dataChangeTrigger = rememberScheduleDataChangeTrigger()
    val factory = remember {
        alarmsViewModelFactory(
            preferencesStore = FileAlarmPreferencesStore(File(filesDir, "alarm_preferences.json")),
            shiftTypeAnchorStore = FileShiftTypeAnchorStore(File(filesDir, "shift_type_anchors.json")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
            alarmSetStore = FileAlarmSetStore(File(filesDir, "alarm_set")),
            scheduleDataChangeTrigger = dataChangeTrigger,
            disabledAlarmDatesStore = FileDisabledAlarmDatesStore(File(filesDir, "alarm_disabled_dates.json")),
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")),
            onStopActiveRing = { AlarmRingService.stopActiveRing(appContext) },
        )
    }
    val viewModel: AlarmsViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The schedule and rules may have changed on other tabs: rebuild from the stores on resume.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        onPauseOrDispose { }
    }
    val permissionGate = rememberSharedOsPermissionGateState()
    // Read from the system at the moment of the check, not from the last resume.
    val exactAlarmsAllowed = { canScheduleExactAlarms(appContext) }
    var soundDialogOpen by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.destination_alarms),
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { soundDialogOpen = true }, content = Labels.soundSettingsIcon)
        }
        if (!uiState.gateUnlocked) {
            FeatureGatePlaceholder(
                titleRes = R.string.alarms_gate_title,
                bodyRes = R.string.alarms_gate_body,
                onTurnOn = viewModel::onGateEnableConfirmed,
            )
            // With the gate locked, the system can be asked whether every alarm was withdrawn.
            OutlinedButton(
                onClick = { viewModel.onConfirmAlarmsWithdrawn(exactAlarmsAllowed()) },
                content = Labels.confirmWithdrawnLabel,
            )
        } else {
            SharedOsPermissionGate(permissionGate)
            LabeledSwitch(
                label = stringResource(R.string.alarms_gate_switch_label),
                checked = uiState.gateUnlocked,
                onCheckedChange = viewModel::onGateSwitchToggled,
            )
            Text(
                text = stringResource(
                    R.string.alarms_sound_label,
                    uiState.alarmSoundDisplayName ?: stringResource(R.string.alarms_sound_default),
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            uiState.undefinedGap?.let { gap ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(
                                R.string.alarms_gap_message,
                                gap.affectedDayCount,
                                gap.distinctCodes.sorted().joinToString(", "),
                            ),
                        )
                        OutlinedButton(onClick = onNavigateToRules, content = Labels.goToRulesLabel)
                    }
                }
            }
            ShiftAlarmCard(
                title = stringResource(R.string.alarms_day_card_title),
                expanded = uiState.dayCardExpanded,
                onToggle = viewModel::onToggleDayCard,
                anchorText = uiState.dayAnchorText,
                anchorError = uiState.dayAnchorError,
                onAnchorChanged = viewModel::onDayAnchorChanged,
                offsetHoursText = uiState.dayOffsetHoursText,
                offsetMinutesText = uiState.dayOffsetMinutesText,
                offsetError = uiState.dayOffsetError,
                onOffsetHoursChanged = viewModel::onDayOffsetHoursChanged,
                onOffsetMinutesChanged = viewModel::onDayOffsetMinutesChanged,
                drumTime = uiState.dayDrumTime,
                onDrumChanged = viewModel::onDayDrumChanged,
                alarmChecked = uiState.dayAlarmChecked,
                onAlarmToggled = viewModel::onDayAlarmToggled,
                notificationChecked = uiState.dayNotificationChecked,
                onNotificationToggled = viewModel::onDayNotificationToggled,
                onSet = viewModel::onDaySet,
                confirmation = uiState.dayConfirmation,
            )
            ShiftAlarmCard(
                title = stringResource(R.string.alarms_night_card_title),
                expanded = uiState.nightCardExpanded,
                onToggle = viewModel::onToggleNightCard,
                anchorText = uiState.nightAnchorText,
                anchorError = uiState.nightAnchorError,
                onAnchorChanged = viewModel::onNightAnchorChanged,
                offsetHoursText = uiState.nightOffsetHoursText,
                offsetMinutesText = uiState.nightOffsetMinutesText,
                offsetError = uiState.nightOffsetError,
                onOffsetHoursChanged = viewModel::onNightOffsetHoursChanged,
                onOffsetMinutesChanged = viewModel::onNightOffsetMinutesChanged,
                drumTime = uiState.nightDrumTime,
                onDrumChanged = viewModel::onNightDrumChanged,
                alarmChecked = uiState.nightAlarmChecked,
                onAlarmToggled = viewModel::onNightAlarmToggled,
                notificationChecked = uiState.nightNotificationChecked,
                onNotificationToggled = viewModel::onNightNotificationToggled,
                onSet = viewModel::onNightSet,
                confirmation = uiState.nightConfirmation,
            )
            ShiftAlarmCard(
                title = stringResource(R.string.alarms_tr_card_title),
                expanded = uiState.trCardExpanded,
                onToggle = viewModel::onToggleTrCard,
                anchorText = uiState.trAnchorText,
                anchorError = uiState.trAnchorError,
                onAnchorChanged = viewModel::onTrAnchorChanged,
                offsetHoursText = uiState.trOffsetHoursText,
                offsetMinutesText = uiState.trOffsetMinutesText,
                offsetError = uiState.trOffsetError,
                onOffsetHoursChanged = viewModel::onTrOffsetHoursChanged,
                onOffsetMinutesChanged = viewModel::onTrOffsetMinutesChanged,
                drumTime = uiState.trDrumTime,
                onDrumChanged = viewModel::onTrDrumChanged,
                alarmChecked = uiState.trAlarmChecked,
                onAlarmToggled = viewModel::onTrAlarmToggled,
                notificationChecked = uiState.trNotificationChecked,
                onNotificationToggled = viewModel::onTrNotificationToggled,
                onSet = viewModel::onTrSet,
                confirmation = uiState.trConfirmation,
            )
            CollapsibleCard(
                title = stringResource(R.string.alarms_upcoming_title),
                expanded = uiState.upcomingCardExpanded,
                onToggle = viewModel::onToggleUpcomingCard,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::onDisableAllAlarms, content = Labels.disableAllLabel)
                    OutlinedButton(onClick = viewModel::onSetByScheduleAlarms, content = Labels.setByScheduleLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::onResetAlarms) {
                        Text(stringResource(R.string.alarms_reset_button))
                    }
                    OutlinedButton(
                        onClick = { viewModel.onConfirmAlarmsState(exactAlarmsAllowed()) },
                        content = Labels.confirmStateLabel,
                    )
                }
                if (uiState.upcomingAlarms.isEmpty()) {
                    Text(stringResource(R.string.alarms_upcoming_empty), style = MaterialTheme.typography.bodyMedium)
                }
                uiState.upcomingAlarms.forEach { alarm ->
                    UpcomingAlarmRow(
                        alarm = alarm,
                        status = uiState.alarmStatusByDate[alarm.date] ?: AlarmArmedStatus.NOT_ARMED,
                        onEnabledChange = { enabled -> viewModel.onSetAlarmEnabled(alarm.date, enabled) },
                    )
                }
            }
        }
    }

    if (uiState.gateDialogVisible) {
        FeatureGateDialog(
            titleRes = R.string.alarms_gate_title,
            bodyRes = R.string.alarms_gate_body,
            onEnable = viewModel::onGateEnableConfirmed,
            onDismiss = viewModel::onGateDeclined,
        )
    }
    if (soundDialogOpen) {
        SoundDialog(
            currentUri = uiState.alarmSoundUri,
            onSelected = viewModel::onAlarmSoundSelected,
            onClose = { soundDialogOpen = false },
            labels = SoundDialogLabels(
                Labels.soundDialogTitle, Labels.soundDialogPickSystemLabel, Labels.soundDialogPickFileLabel,
                Labels.soundDialogResetLabel, Labels.soundDialogCloseLabel,
            ),
        )
    }
    uiState.alarmsStateReport?.let { report ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissAlarmsStateReport,
            title = Labels.stateReportTitle,
            text = { Text(formatAlarmsStateReport(report)) },
            confirmButton = { TextButton(onClick = viewModel::onDismissAlarmsStateReport, content = Labels.stateReportOkLabel) },
        )
    }
    uiState.alarmsWithdrawalReport?.let { report ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissAlarmsWithdrawalReport,
            title = Labels.withdrawalReportTitle,
            text = { Text(formatAlarmsWithdrawalReport(report)) },
            confirmButton = {
                TextButton(onClick = viewModel::onDismissAlarmsWithdrawalReport, content = Labels.withdrawalReportOkLabel)
            },
        )
    }
    uiState.coverageNotice?.let { notice ->
        DualMonthFallbackNoticeDialog(notice = notice, onAcknowledge = viewModel::onCoverageNoticeAcknowledged)
    }
}

@Composable
private fun ShiftAlarmCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    anchorText: String,
    anchorError: String?,
    onAnchorChanged: (String) -> Unit,
    offsetHoursText: String,
    offsetMinutesText: String,
    offsetError: String?,
    onOffsetHoursChanged: (String) -> Unit,
    onOffsetMinutesChanged: (String) -> Unit,
    drumTime: LocalTime,
    onDrumChanged: (LocalTime) -> Unit,
    alarmChecked: Boolean,
    onAlarmToggled: (Boolean) -> Unit,
    notificationChecked: Boolean,
    onNotificationToggled: (Boolean) -> Unit,
    onSet: () -> Unit,
    confirmation: String?,
) {
    CollapsibleCard(title = title, expanded = expanded, onToggle = onToggle) {
        OutlinedTextField(
            value = anchorText,
            onValueChange = onAnchorChanged,
            label = { Text(stringResource(R.string.alarms_anchor_label)) },
            isError = anchorError != null,
            supportingText = anchorError?.let { error -> { Text(error) } },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = offsetHoursText,
                onValueChange = onOffsetHoursChanged,
                label = { Text(stringResource(R.string.alarms_offset_hours_label)) },
                isError = offsetError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = offsetMinutesText,
                onValueChange = onOffsetMinutesChanged,
                label = { Text(stringResource(R.string.alarms_offset_minutes_label)) },
                isError = offsetError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        offsetError?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        DrumTimePicker(time = drumTime, onValueChange = onDrumChanged)
        LabeledSwitch(stringResource(R.string.alarms_alarm_label), alarmChecked, onAlarmToggled)
        LabeledSwitch(stringResource(R.string.alarms_notification_label), notificationChecked, onNotificationToggled)
        Button(onClick = onSet, content = Labels.setButtonLabel)
        confirmation?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun UpcomingAlarmRow(
    alarm: ScheduledAlarm,
    status: AlarmArmedStatus,
    onEnabledChange: (Boolean) -> Unit,
) {
    val fireAt = Instant.ofEpochMilli(alarm.fireAtEpochMillis).atZone(ZoneId.systemDefault())
    val shiftLabel = stringResource(
        when (alarm.shiftType) {
            ShiftType.DAY -> R.string.alarms_day_card_title
            ShiftType.NIGHT -> R.string.alarms_night_card_title
            ShiftType.TRAINING -> R.string.alarms_tr_card_title
        },
    )
    val statusLabel = stringResource(
        when (status) {
            AlarmArmedStatus.ARMED -> R.string.alarms_status_armed
            AlarmArmedStatus.EXPIRED -> R.string.alarms_status_expired
            AlarmArmedStatus.NOT_ARMED -> R.string.alarms_status_not_armed
        },
    )
    val statusColor = when (status) {
        AlarmArmedStatus.ARMED -> MaterialTheme.colorScheme.primary
        AlarmArmedStatus.EXPIRED -> MaterialTheme.colorScheme.outline
        AlarmArmedStatus.NOT_ARMED -> MaterialTheme.colorScheme.error
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = alarm.enabled, role = Role.Switch, onValueChange = onEnabledChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("${alarm.date} · $shiftLabel", style = MaterialTheme.typography.bodyMedium)
            Text(
                "${fireAt.toLocalTime().format(ANCHOR_FORMAT)} · $statusLabel",
                color = statusColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The on/off label follows the date's own switch, not its armed status.
        if (alarm.enabled) Labels.onLabel() else Labels.offLabel()
        Switch(checked = alarm.enabled, onCheckedChange = null, modifier = Modifier.padding(start = 8.dp))
    }
}

