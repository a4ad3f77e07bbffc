/*
 * Hosts the Toolbox tab. It builds a ToolboxViewModel over file- and keystore-backed stores, then
 * draws ToolboxUiState as either the opt-in placeholder or a scrolling column of cards, followed
 * by whatever dialogs the state asks for. Actions flow one way into view model handlers, and each
 * dialog appears or disappears only when the view model sets or clears a field such as
 * serverDialogMode, pendingDeleteDate or editingShiftTimeCode. Platform work stays in this file:
 * watching the Wi-Fi SSID while resumed, requesting location and camera permission before the
 * portal dialog or the camera, routing camera results, and deleting photo files on IO. Network
 * settings are read from their own store here and passed to the cards and dialogs that need them.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.AndroidToolboxStatusBarNotifier
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxServerStateStore
import com.dalrerex.scheduleapp.data.toolbox.KeystoreToolboxCredentialsStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPhotoStorage
import com.dalrerex.scheduleapp.data.toolbox.ToolboxRingService
import com.dalrerex.scheduleapp.domain.toolbox.RETENTION_MONTHLY_DAYS
import com.dalrerex.scheduleapp.domain.toolbox.RETENTION_WEEKLY_DAYS
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPhase
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDateTime
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxStateReport
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxWithdrawalReport
import com.dalrerex.scheduleapp.ui.common.CollapsibleCard
import com.dalrerex.scheduleapp.ui.common.DualMonthFallbackNoticeDialog
import com.dalrerex.scheduleapp.ui.common.FeatureGateDialog
import com.dalrerex.scheduleapp.ui.common.FeatureGatePlaceholder
import com.dalrerex.scheduleapp.ui.common.LabeledSwitch
import com.dalrerex.scheduleapp.ui.common.SoundDialog
import com.dalrerex.scheduleapp.ui.common.SoundDialogLabels
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.widget.refreshAllWidgets
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Toolbox tab: the opt-in gate, the end-of-shift reminder settings, the tracked shift's check
 * (with photo and shift times), today's completion with the toolbox portal, the records log and
 * its cleanup. [onNavigateToRules] opens the Rules tab, where the portal's Wi-Fi and URL are set.
 */
@Composable
fun ToolboxScreen(onNavigateToRules: () -> Unit) {
    val context = LocalContext.current
    // Stores get the application context, so the ViewModel never holds the Activity.
    val appContext = context.applicationContext
    // Every file store below resolves its file under this directory.
    val filesDir = appContext.filesDir
    val dataChangeTrigger = rememberScheduleDataChangeTrigger()
    // One ToolboxPhotoStorage is shared by capture, thumbnails and deletion, so all of them agree
    // on where photos live.
    val photoStorage = remember { ToolboxPhotoStorage(appContext) }
    // The network settings store stays outside the view model, so this screen reads it on resume
    // and passes the result along explicitly.
    val networkSettingsStore = remember {
        FileToolboxNetworkSettingsStore(File(filesDir, "toolbox_network_settings.json"))
    }
    // remember builds the factory and the widget scope once while the screen stays composed.
    // Reminders and escalations get separate FileToolboxReminderSetStore files, so each set is
    // stored on its own.
    val factory = remember {
        // Widget refreshes outlive the screen, like the trigger's own refresh scope.
        val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Widget refreshes run on a SupervisorJob scope, so a refresh that fails does not cancel
        // the ones after it. Stopping an active ring goes straight to ToolboxRingService rather
        // than through the view model.
        toolboxViewModelFactory(
            preferencesStore = FileToolboxPreferencesStore(File(filesDir, "toolbox_preferences.json")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
            activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
            reminderSetStore = FileToolboxReminderSetStore(File(filesDir, "toolbox_reminder_set.json")),
            escalationSetStore = FileToolboxReminderSetStore(File(filesDir, "toolbox_escalation_set.json")),
            scheduleDataChangeTrigger = dataChangeTrigger,
            confirmedCheckStore = FileToolboxConfirmedCheckStore(File(filesDir, "toolbox_confirmed_checks.json")),
            numericTimeOverridesStore = FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json")),
            shiftTypeAnchorStore = FileShiftTypeAnchorStore(File(filesDir, "shift_type_anchors.json")),
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")),
            statusBarNotifier = AndroidToolboxStatusBarNotifier(appContext),
            onToolboxDataChanged = { widgetScope.launch { refreshAllWidgets(appContext) } },
            onStopActiveRing = { ToolboxRingService.stopRingAndClearNotifications(appContext) },
            credentialsStore = KeystoreToolboxCredentialsStore(appContext),
            serverStateStore = FileToolboxServerStateStore(File(filesDir, "toolbox_server_state.json")),
        )
    }
    // viewModel() uses the factory only when no ToolboxViewModel exists yet for this owner.
    val viewModel: ToolboxViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This scope dies with the composition. Photo processing and file deletion launched on it are
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()

    // The Wi-Fi SSID is watched while the screen is resumed.
    val ssid = remember { mutableStateOf(currentWifiSsid(appContext)) }
    // On each resume the SSID is read once, because any change made while paused was missed, and
    // then a Wi-Fi-only network callback starts writing into the same state. If registration
    // throws, the error is swallowed and the value read at resume stays.
    LifecycleResumeEffect(Unit) {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        val callback = ToolboxWifiSsidCallback(appContext, ssid)
        ssid.value = currentWifiSsid(appContext)
        runCatching {
            connectivity?.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback,
            )
        }
        // The callback is unregistered on pause. runCatching also absorbs the exception thrown
        // when the callback never got registered.
        onPauseOrDispose { runCatching { connectivity?.unregisterNetworkCallback(callback) } }
    }
    // Settings may have changed on the Rules tab and the schedule elsewhere: re-read both on resume.
    var networkSettings by remember { mutableStateOf(networkSettingsStore.get()) }
    // On each resume the network settings are re-read and onResetToolboxReminders runs.
    // LifecycleResumeEffect's block must end with onPauseOrDispose, so an empty one is given.
    LifecycleResumeEffect(Unit) {
        networkSettings = networkSettingsStore.get()
        viewModel.onResetToolboxReminders()
        onPauseOrDispose { }
    }

    // This is a lambda rather than a value, so exact-alarm permission is checked when a report is
    // requested, not when the screen composed.
    val exactAlarmsAllowed = { canScheduleExactAlarms(appContext) }
    // rememberSaveable keeps the sound dialog open across configuration changes.
    var soundDialogOpen by rememberSaveable { mutableStateOf(false) }

    // The portal dialogs need the SSID, which the platform reveals only with location access.
    var pendingServerMode by remember { mutableStateOf<ToolboxServerDialogMode?>(null) }
    // The SSID is read again right before opening, so the view model receives the network as it is
    // at that moment, together with the current settings.
    val openServerDialog: (ToolboxServerDialogMode) -> Unit = { mode ->
        ssid.value = currentWifiSsid(appContext)
        when (mode) {
            ToolboxServerDialogMode.CONFIRM -> viewModel.onOpenServerConfirmation(ssid.value, networkSettings)
            ToolboxServerDialogMode.STATUS -> viewModel.onOpenServerStatus(ssid.value, networkSettings)
        }
    }
    // The pending mode opens whether access was granted or denied. The dialog then judges from
    // whatever SSID could be read, and the pending mode is cleared after the attempt.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingServerMode?.let(openServerDialog)
        pendingServerMode = null
    }
    // With location already granted the dialog opens at once. Otherwise the mode is parked until
    // the permission result arrives.
    val requestServerDialog: (ToolboxServerDialogMode) -> Unit = { mode ->
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            openServerDialog(mode)
        } else {
            pendingServerMode = mode
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Photo capture: the camera writes into the per-date capture target, then it is processed.
    var pendingCapture by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    // Both values are saveable because the Activity can be recreated while the camera app is in
    // front. They are kept as strings, with the target Uri as text, so a Bundle can hold them.
    var pendingPreviousPhoto by rememberSaveable { mutableStateOf<String?>(null) }
    // A result with nothing pending is ignored. Pending state is cleared before the async work
    // starts, so a repeated result cannot process the same capture twice. A saved picture is
    // attached together with the previous photo's Uri, and a cancelled one has its capture target
    // cleared on IO.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val (date, target) = pendingCapture ?: return@rememberLauncherForActivityResult
        val previous = pendingPreviousPhoto
        pendingCapture = null
        pendingPreviousPhoto = null
        scope.launch {
            if (saved) {
                attachPhotoToDate(date, viewModel, photoStorage, Uri.parse(target), previous?.let(Uri::parse))
            } else {
                withContext(Dispatchers.IO) { clearCaptureTarget(photoStorage, date) }
            }
        }
    }
    // A fresh capture target is created for the date, and pending state is stored before the
    // launch, because the result callback reads it. Any launch failure is swallowed.
    val launchCapture: (String, String?) -> Unit = { date, previousPhotoUri ->
        val target = photoStorage.createCameraCaptureTarget(date)
        pendingCapture = date to target.toString()
        pendingPreviousPhoto = previousPhotoUri
        runCatching { takePicture.launch(target) }
    }
    // The app declares CAMERA (pairing scanner), so the camera intent needs the grant first.
    var pendingCameraRequest by remember { mutableStateOf<Pair<String, String?>?>(null) }
    // The camera opens only when the grant arrives and a request is waiting. A denial just drops
    // the request.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingCameraRequest
        pendingCameraRequest = null
        if (granted && request != null) launchCapture(request.first, request.second)
    }
    // This is the single entry point that the tracked-row and log cards use for photos. It takes a
    // date and the current photo Uri, if any.
    val capturePhoto: (String, String?) -> Unit = { date, previousPhotoUri ->
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCapture(date, previousPhotoUri)
        } else {
            pendingCameraRequest = date to previousPhotoUri
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // While the gate is locked, only the placeholder shows. The dialogs below still compose from
    // state in either case.
    if (!uiState.gateUnlocked) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            FeatureGatePlaceholder(
                titleRes = R.string.toolbox_gate_title,
                bodyRes = R.string.toolbox_gate_body,
                onTurnOn = viewModel::onGateEnableConfirmed,
            )
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.destination_toolbox), style = MaterialTheme.typography.headlineMedium)
            // In this branch gateUnlocked is always true, so the switch starts on. Turning it off
            // toggles the gate and then asks for the withdrawal report, passing the current
            // exact-alarm permission.
            LabeledSwitch(
                label = stringResource(R.string.toolbox_gate_switch_label),
                checked = uiState.gateUnlocked,
                onCheckedChange = { checked ->
                    viewModel.onGateSwitchToggled(checked)
                    if (!checked) viewModel.onConfirmToolboxWithdrawn(exactAlarmsAllowed())
                },
            )
            ReminderCard(
                uiState = uiState,
                viewModel = viewModel,
                onPickSound = { soundDialogOpen = true },
            )
            // The state report also receives the exact-alarm permission as it stands at the moment
            // of the tap.
            UpcomingCard(uiState, viewModel, onConfirmState = { viewModel.onConfirmToolboxState(exactAlarmsAllowed()) })
            TrackedRowCard(uiState, viewModel, photoStorage, capturePhoto)
            // The portal buttons go through requestServerDialog, so location permission is asked
            // for before either dialog opens.
            TodayCard(
                uiState = uiState,
                viewModel = viewModel,
                settings = networkSettings,
                onOpenServer = requestServerDialog,
                onNavigateToRules = onNavigateToRules,
            )
            LogCard(uiState, viewModel, photoStorage, capturePhoto)
            CleanupCard(uiState, viewModel)
        }
    }

    // Declining goes to its own handler, onGateDeclined, rather than the switch toggle.
    if (uiState.gateDialogVisible) {
        FeatureGateDialog(
            titleRes = R.string.toolbox_gate_title,
            bodyRes = R.string.toolbox_gate_body,
            onEnable = viewModel::onGateEnableConfirmed,
            onDismiss = viewModel::onGateDeclined,
        )
    }
    // Closing only clears the local flag. A chosen sound goes to onSoundSelected.
    if (soundDialogOpen) {
        SoundDialog(
            currentUri = uiState.soundUri,
            onSelected = viewModel::onSoundSelected,
            onClose = { soundDialogOpen = false },
            labels = SoundDialogLabels(
                SoundDialogTitleText, SoundDialogPickSystemOutlinedButtonText, SoundDialogPickFileOutlinedButtonText,
                SoundDialogResetTextButtonText, SoundDialogCloseButtonText,
            ),
        )
    }
    // The dialog gets the live SSID kept by the network callback, along with the settings read at
    // the last resume.
    uiState.serverDialogMode?.let { mode ->
        ServerDialog(
            mode = mode,
            uiState = uiState,
            viewModel = viewModel,
            ssid = ssid.value,
            settings = networkSettings,
        )
    }
    // A photo is looked up only on the tracked row, and only when its date matches the pending
    // one. Confirming first tells the view model, then deletes that file on IO.
    uiState.pendingDeleteDate?.let { date ->
        val photo = uiState.trackedRow?.takeIf { it.date == date }?.photoUri
        AlertDialog(
            onDismissRequest = viewModel::onCancelDeleteRow,
            title = RowDeleteDialogTitleText,
            text = { Text(formatToolboxDate(date)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.onConfirmDeleteRow()
                        photo?.let { scope.launch { withContext(Dispatchers.IO) { deleteToolboxPhoto(photoStorage, it) } } }
                    },
                    content = RowDeleteDialogConfirmTextButtonText,
                )
            },
            dismissButton = { TextButton(onClick = viewModel::onCancelDeleteRow, content = RowDeleteDialogCancelTextButtonText) },
        )
    }
    // Here the photo comes from the log entry with the matching date. Deletion follows the same
    // order: the view model first, then the file on IO.
    uiState.pendingLogDeleteDate?.let { date ->
        val photo = uiState.confirmedChecks.firstOrNull { it.date == date }?.photoUri
        AlertDialog(
            onDismissRequest = viewModel::onCancelDeleteLogEntry,
            title = LogDeleteDialogTitleText,
            text = { Text(formatToolboxDate(date)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.onConfirmDeleteLogEntry()
                        photo?.let { scope.launch { withContext(Dispatchers.IO) { deleteToolboxPhoto(photoStorage, it) } } }
                    },
                    content = LogDeleteDialogConfirmTextButtonText,
                )
            },
            dismissButton = { TextButton(onClick = viewModel::onCancelDeleteLogEntry, content = LogDeleteDialogCancelTextButtonText) },
        )
    }
    // Missing default times open the fields empty.
    if (uiState.editingShiftTimeCode != null) {
        EditShiftTimeDialog(
            defaultStart = uiState.editingShiftTimeDefaultStart.orEmpty(),
            defaultEnd = uiState.editingShiftTimeDefaultEnd.orEmpty(),
            onDone = viewModel::onConfirmEditShiftTime,
            onCancel = viewModel::onCancelEditShiftTime,
        )
    }
    // The state report stays open until dismissed, either by the button or from outside the
    // dialog.
    uiState.toolboxStateReport?.let { report ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissToolboxStateReport,
            title = StateReportTitleText,
            text = { Text(formatToolboxStateReport(report)) },
            confirmButton = { TextButton(onClick = viewModel::onDismissToolboxStateReport, content = StateReportOkText) },
        )
    }
    // The withdrawal report follows the same pattern as the state report.
    uiState.toolboxWithdrawalReport?.let { report ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissToolboxWithdrawalReport,
            title = WithdrawalReportTitleText,
            text = { Text(formatToolboxWithdrawalReport(report)) },
            confirmButton = { TextButton(onClick = viewModel::onDismissToolboxWithdrawalReport, content = StateReportOkButtonText) },
        )
    }
    // The coverage notice stays up until onCoverageNoticeAcknowledged clears it.
    uiState.coverageNotice?.let { notice ->
        DualMonthFallbackNoticeDialog(notice = notice, onAcknowledge = viewModel::onCoverageNoticeAcknowledged)
    }
}

/**
 * Reminder settings card. The confirmation line sits outside the card, so it stays visible after
 * the card collapses.
 */
@Composable
private fun ReminderCard(uiState: ToolboxUiState, viewModel: ToolboxViewModel, onPickSound: () -> Unit) {
    CollapsibleCard(stringResource(R.string.toolbox_reminder_card_title), uiState.cardExpanded, viewModel::onToggleCard) {
        // The field holds raw text, and the view model validates it. isError and the supporting
        // text both come from leadTimeError, and supportingText is null when there is no error, so
        // no empty slot is reserved.
        OutlinedTextField(
            value = uiState.leadTimeMinutesText,
            onValueChange = viewModel::onLeadTimeChanged,
            label = LeadTimeLabelText,
            isError = uiState.leadTimeError != null,
            supportingText = uiState.leadTimeError?.let { error -> { Text(error) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        LabeledSwitch(stringResource(R.string.toolbox_alarm_label), uiState.alarmChecked, viewModel::onAlarmToggled)
        LabeledSwitch(stringResource(R.string.toolbox_notification_label), uiState.notificationChecked, viewModel::onNotificationToggled)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no sound display name, the default-sound string fills the label.
            Text(
                stringResource(
                    R.string.toolbox_sound_label,
                    uiState.soundDisplayName ?: stringResource(R.string.toolbox_sound_default),
                ),
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onPickSound, content = SoundSettingsIcon)
        }
        LabeledSwitch(stringResource(R.string.toolbox_vibration_label), uiState.vibrationEnabled, viewModel::onVibrationToggled)
        // Set sends the edited settings to the view model through onSet.
        Button(onClick = viewModel::onSet, content = AlarmsSetButtonText)
    }
    // The confirmation stays visible after the card collapses on Set.
    uiState.confirmation?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Lists each upcoming reminder as its date and fire time, and always offers the state report
 * button, even when the list is empty.
 */
@Composable
private fun UpcomingCard(uiState: ToolboxUiState, viewModel: ToolboxViewModel, onConfirmState: () -> Unit) {
    CollapsibleCard(stringResource(R.string.toolbox_upcoming_card_title), uiState.upcomingCardExpanded, viewModel::onToggleUpcomingCard) {
        if (uiState.upcomingReminders.isEmpty()) {
            Text(stringResource(R.string.toolbox_upcoming_empty))
        }
        uiState.upcomingReminders.forEach { reminder ->
            Text("${formatToolboxDate(reminder.date)} · ${formatToolboxDateTime(reminder.fireAtEpochMillis)}")
        }
        OutlinedButton(onClick = onConfirmState, content = ConfirmReportOutlinedButtonText)
    }
}

/**
 * Card for the tracked shift: its date and phase, code and end time, confirmation state, photo and
 * shift-time editing.
 */
@Composable
private fun TrackedRowCard(
    uiState: ToolboxUiState,
    viewModel: ToolboxViewModel,
    photoStorage: ToolboxPhotoStorage,
    onCapturePhoto: (String, String?) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val row = uiState.trackedRow
            if (row == null) {
                Text(stringResource(R.string.toolbox_tracked_none))
                // return@Column leaves only this lambda, so the card still draws with just the
                // "none" text.
                return@Column
            }
            Text(
                stringResource(
                    if (uiState.trackedPhase == ShiftPhase.CURRENT) R.string.toolbox_tracked_current else R.string.toolbox_tracked_last,
                    formatToolboxDate(row.date),
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            // Either part can be missing. With code N and an end time both are joined by " · ",
            // and with neither, no details line is drawn.
            val details = listOfNotNull(uiState.trackedRowCode, uiState.shiftEndTimeText?.let { stringResource(R.string.toolbox_tracked_ends, it) })
            if (details.isNotEmpty()) Text(details.joinToString(" · "))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An unconfirmed row offers the done button. A confirmed one shows the
                // confirmation time, then " · " and the name when fullName is set, and a delete
                // icon.
                val confirmedAt = row.confirmedAtEpochMillis
                if (confirmedAt == null) {
                    Text(stringResource(R.string.toolbox_tracked_unconfirmed), modifier = Modifier.weight(1f))
                    Button(onClick = { viewModel.onRowCheckDone(row.date) }, content = RowCheckButtonText)
                } else {
                    val by = row.fullName?.let { " · $it" }.orEmpty()
                    Text(stringResource(R.string.toolbox_tracked_confirmed, formatToolboxDateTime(confirmedAt)) + by, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.onRequestDeleteRow(row.date) }, content = RowDeleteIcon)
                }
            }
            // The photo controls depend on row.confirmed, which is a separate field from
            // confirmedAtEpochMillis. The current photo Uri travels with the capture request as
            // the previous photo.
            if (row.confirmed) {
                row.photoUri?.let { ToolboxThumbnail(photoStorage, it) }
                OutlinedButton(onClick = { onCapturePhoto(row.date, row.photoUri) }, content = ConfirmedAddPhotoOutlinedButtonText)
            }
            // Editing shift times is offered only when the tracked row has a code.
            if (uiState.trackedRowCode != null) {
                TextButton(onClick = viewModel::onRequestEditShiftTime, content = EditShiftTimeButtonText)
            }
        }
    }
}

/**
 * Loads the photo off the main thread and draws it at 96 dp. Nothing is drawn until the load
 * finishes, or if it yields null.
 */
@Composable
private fun ToolboxThumbnail(storage: ToolboxPhotoStorage, photoUri: String) {
    // produceState is keyed on photoUri, so a new Uri restarts the load and starts again from
    // null.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, photoUri) {
        value = withContext(Dispatchers.IO) { loadToolboxThumbnail(storage, photoUri) }
    }
    bitmap?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.size(96.dp)) }
}

/**
 * Shows today's completion and, once the network settings are configured, the two portal buttons.
 * Otherwise it offers a route to the Rules tab.
 */
@Composable
private fun TodayCard(
    uiState: ToolboxUiState,
    viewModel: ToolboxViewModel,
    settings: ToolboxNetworkSettings,
    onOpenServer: (ToolboxServerDialogMode) -> Unit,
    onNavigateToRules: () -> Unit,
) {
    CollapsibleCard(stringResource(R.string.toolbox_today_card_title), uiState.confirmationCardExpanded, viewModel::onToggleConfirmationCard) {
        // When a completion has no fullName, the source enum's name is shown in its place.
        val completion = uiState.todayCompletion
        if (completion == null) {
            Text(stringResource(R.string.toolbox_today_pending))
        } else {
            Text(
                stringResource(
                    R.string.toolbox_today_done,
                    formatToolboxDateTime(completion.confirmedAtEpochMillis),
                    completion.fullName ?: completion.source.name,
                ),
            )
        }
        // Both buttons go through the caller's permission check and differ only in the dialog mode
        // they request.
        if (settings.isConfigured) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onOpenServer(ToolboxServerDialogMode.CONFIRM) }, content = ServerConfirmButtonText)
                OutlinedButton(onClick = { onOpenServer(ToolboxServerDialogMode.STATUS) }, content = ServerStatusButtonText)
            }
        } else {
            OutlinedButton(onClick = onNavigateToRules, content = NetworkNotConfiguredButtonText)
        }
    }
}

/**
 * Log of confirmed checks: a records switch, then one row per check with its date, its time and
 * name, any thumbnail, an add-photo button and a delete icon.
 */
@Composable
private fun LogCard(
    uiState: ToolboxUiState,
    viewModel: ToolboxViewModel,
    photoStorage: ToolboxPhotoStorage,
    onCapturePhoto: (String, String?) -> Unit,
) {
    CollapsibleCard(stringResource(R.string.toolbox_log_card_title), uiState.logCardExpanded, viewModel::onToggleLogCard) {
        LabeledSwitch(stringResource(R.string.toolbox_records_label), uiState.recordsEnabled, viewModel::onRecordsToggled)
        if (uiState.confirmedChecks.isEmpty()) Text(stringResource(R.string.toolbox_log_empty))
        uiState.confirmedChecks.forEach { check ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(formatToolboxDate(check.date), style = MaterialTheme.typography.bodyLarge)
                    val by = check.fullName?.let { " · $it" }.orEmpty()
                    Text(formatToolboxDateTime(check.confirmedAtEpochMillis) + by, style = MaterialTheme.typography.bodySmall)
                }
                check.photoUri?.let { ToolboxThumbnail(photoStorage, it) }
                // The add-photo button depends on hasPhoto, a separate field from photoUri. A row
                // can show a thumbnail and still offer the button if the two disagree.
                if (!check.hasPhoto) {
                    TextButton(onClick = { onCapturePhoto(check.date, check.photoUri) }, content = ConfirmedAddPhotoTextButtonText)
                }
                IconButton(onClick = { viewModel.onRequestDeleteLogEntry(check.date) }, content = LogRowDeleteIcon)
            }
        }
    }
}

/**
 * Retention picker for the cleanup. The two preset constants, no cleanup and a custom day count
 * map onto four radio options.
 */
@Composable
private fun CleanupCard(uiState: ToolboxUiState, viewModel: ToolboxViewModel) {
    CollapsibleCard(stringResource(R.string.toolbox_cleanup_card_title), uiState.cleanupCardExpanded, viewModel::onToggleCleanupCard) {
        val stored = uiState.cleanupRetentionDays
        // A stored value equal to neither constant counts as custom, and null means the cleanup
        // never runs.
        val storedOption = when (stored) {
            null -> RetentionOption.NEVER
            RETENTION_WEEKLY_DAYS -> RetentionOption.WEEKLY
            RETENTION_MONTHLY_DAYS -> RetentionOption.MONTHLY
            else -> RetentionOption.CUSTOM
        }
        // customChosen lets CUSTOM be selected before any valid number has been saved. Without it,
        // the stored value would snap the selection back.
        var customChosen by remember { mutableStateOf(false) }
        // Keyed on stored, so each saved value resets the text. Typing "014" saves 14, and the
        // text then becomes "14".
        var customText by remember(stored) { mutableStateOf(if (storedOption == RetentionOption.CUSTOM) stored.toString() else "") }
        // The local custom choice wins over the stored option until another option is picked.
        val selected = if (customChosen) RetentionOption.CUSTOM else storedOption
        RetentionOption.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = option == selected,
                        role = Role.RadioButton,
                        onClick = {
                            customChosen = option == RetentionOption.CUSTOM
                            when (option) {
                                // The preset options save at once. CUSTOM saves nothing until a
                                // number is typed.
                                RetentionOption.NEVER -> viewModel.onCleanupRetentionSelected(null)
                                RetentionOption.WEEKLY -> viewModel.onCleanupRetentionSelected(RETENTION_WEEKLY_DAYS)
                                RetentionOption.MONTHLY -> viewModel.onCleanupRetentionSelected(RETENTION_MONTHLY_DAYS)
                                RetentionOption.CUSTOM -> Unit
                            }
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the whole row handles the tap as one radio target.
                RadioButton(selected = option == selected, onClick = null)
                Text(
                    stringResource(
                        when (option) {
                            RetentionOption.NEVER -> R.string.toolbox_cleanup_never
                            RetentionOption.WEEKLY -> R.string.toolbox_cleanup_weekly
                            RetentionOption.MONTHLY -> R.string.toolbox_cleanup_monthly
                            RetentionOption.CUSTOM -> R.string.toolbox_cleanup_custom
                        },
                    ),
                )
            }
        }
        // Typing "0", "-3" or "abc" changes only the text and saves nothing, while "14" saves 14
        // days.
        if (selected == RetentionOption.CUSTOM) {
            OutlinedTextField(
                value = customText,
                onValueChange = { text ->
                    customText = text
                    text.toIntOrNull()?.takeIf { it > 0 }?.let(viewModel::onCleanupRetentionSelected)
                },
                label = CleanupCustomDaysLabelText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}

/**
 * The times start from the defaults once, and later default changes do not reset them while the
 * dialog stays composed. Done trims both values before handing them on.
 */
@Composable
private fun EditShiftTimeDialog(
    defaultStart: String,
    defaultEnd: String,
    onDone: (String, String) -> Unit,
    onCancel: () -> Unit,
) {
    var start by remember { mutableStateOf(defaultStart) }
    var end by remember { mutableStateOf(defaultEnd) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = EditShiftTimeDialogTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = start, onValueChange = { start = it }, label = { Text(stringResource(R.string.toolbox_edit_shift_time_start)) }, singleLine = true)
                OutlinedTextField(value = end, onValueChange = { end = it }, label = { Text(stringResource(R.string.toolbox_edit_shift_time_end)) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onDone(start.trim(), end.trim()) }, content = EditShiftTimeDialogDoneTextButtonText) },
        dismissButton = { TextButton(onClick = onCancel, content = EditShiftTimeDialogCancelTextButtonText) },
    )
}

/**
 * Portal dialog for either confirming or checking status. It shows the full form only when the
 * settings are configured and the current SSID matches the required one exactly.
 */
@Composable
private fun ServerDialog(
    mode: ToolboxServerDialogMode,
    uiState: ToolboxUiState,
    viewModel: ToolboxViewModel,
    ssid: String,
    settings: ToolboxNetworkSettings,
) {
    val context = LocalContext.current
    val onRequiredNetwork = settings.isConfigured && ssid == settings.requiredSsid
    // NEW_TASK lets the launch work even when the context is not an Activity, and a missing
    // handler is silently ignored.
    val startActivity: (Intent) -> Unit = { intent ->
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
    }
    AlertDialog(
        onDismissRequest = viewModel::onDismissServerDialog,
        title = {
            Text(
                stringResource(
                    if (mode == ToolboxServerDialogMode.CONFIRM) R.string.toolbox_server_confirm_title else R.string.toolbox_server_status_title,
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Off the required network, only the pipeline error and the switch-network and
                // not-now buttons show.
                if (!onRequiredNetwork) {
                    uiState.serverPipelineError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }, content = NetworkSwitchButtonText)
                        TextButton(onClick = viewModel::onDismissServerDialog, content = NetworkNotNowButtonText)
                    }
                    // return@Column ends just this lambda and skips the form below.
                    return@Column
                }
                // Mechanic id and PIN are edited through the view model, which supplies the error
                // texts shown under each field.
                OutlinedTextField(
                    value = uiState.mechanicIdText,
                    onValueChange = viewModel::onMechanicIdChanged,
                    label = ServerMechanicIdText,
                    isError = uiState.mechanicIdError != null,
                    supportingText = uiState.mechanicIdError?.let { error -> { Text(error) } },
                    singleLine = true,
                )
                // The PIN is masked and uses a numeric password keyboard.
                OutlinedTextField(
                    value = uiState.pinText,
                    onValueChange = viewModel::onPinChanged,
                    label = ServerPinText,
                    isError = uiState.pinError != null,
                    supportingText = uiState.pinError?.let { error -> { Text(error) } },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The save-credentials button disappears once credentialsSaved is set.
                if (!uiState.credentialsSaved) {
                    OutlinedButton(onClick = { viewModel.onSaveServerCredentials(ssid, settings) }) {
                        Text(stringResource(R.string.toolbox_server_save_credentials))
                    }
                }
                uiState.credentialSaveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (uiState.handshakeChecking) Text(stringResource(R.string.toolbox_server_checking_id))
                uiState.handshakeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Only confirm mode shows the statement, with a show/hide toggle and an acceptance
                // checkbox.
                if (mode == ToolboxServerDialogMode.CONFIRM) {
                    TextButton(onClick = { viewModel.onStatementVisibilityChanged(!uiState.statementVisible) }) {
                        Text(stringResource(R.string.toolbox_server_statement_show))
                    }
                    if (uiState.statementVisible) Text(stringResource(R.string.toolbox_server_statement_text))
                    Row(
                        modifier = Modifier.toggleable(
                            value = uiState.statementAccepted,
                            role = Role.Checkbox,
                            onValueChange = viewModel::onStatementAcceptedChanged,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The Checkbox has a null callback so the row's toggleable handles every
                        // tap.
                        Checkbox(checked = uiState.statementAccepted, onCheckedChange = null)
                        Text(stringResource(R.string.toolbox_server_statement_accept))
                    }
                    uiState.statementError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while the pipeline runs, which stops a second run
                    // from starting, and its label follows the mode.
                    Button(
                        onClick = { viewModel.onRunServerOperation(ssid, settings) },
                        enabled = !uiState.serverPipelineRunning,
                        content = if (mode == ToolboxServerDialogMode.CONFIRM) ServerConfirmButtonText else ServerStatusButtonText,
                    )
                    if (uiState.serverPipelineRunning) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                // Each log line is coloured by its isError flag.
                uiState.serverPipelineLog.forEach { line ->
                    Text(
                        line.text,
                        color = if (line.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The pipeline error is shown separately only when no log line already carries the
                // same text, so it is never printed twice.
                uiState.serverPipelineError?.takeIf { error -> uiState.serverPipelineLog.none { it.text == error } }
                    ?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The latest entry stays up, with a save-locally button until localStatusSaved is
                // true.
                uiState.serverConfirmationResult?.let { entry ->
                    Text(stringResource(R.string.toolbox_server_latest_entry, "${entry.fullName} · ${formatToolboxDate(entry.date)} ${entry.time}"))
                    if (uiState.localStatusSaved) {
                        Text(stringResource(R.string.toolbox_server_saved_local))
                    } else {
                        OutlinedButton(onClick = viewModel::onSaveLocalServerConfirmation) {
                            Text(stringResource(R.string.toolbox_server_save_local))
                        }
                    }
                }
                // Status mode adds the server history and the rewrite-local action with its result
                // message.
                if (mode == ToolboxServerDialogMode.STATUS) {
                    Text(stringResource(R.string.toolbox_server_history_title), style = MaterialTheme.typography.titleSmall)
                    if (uiState.serverHistory.isEmpty()) Text(stringResource(R.string.toolbox_server_history_empty))
                    uiState.serverHistory.forEach { entry ->
                        Text("${entry.fullName} · ${formatToolboxDate(entry.date)} ${entry.time}", style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(onClick = viewModel::onRewriteLocalFromServer, content = ServerRewriteLocalText)
                    uiState.reconciliationMessage?.let { Text(it) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Open page parses requiredUrl as given. Disconnect opens the same Wi-Fi
                    // settings screen as the switch button.
                    TextButton(onClick = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(settings.requiredUrl))) }, content = NetworkOpenPageButtonText)
                    TextButton(onClick = { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }, content = NetworkDisconnectButtonText)
                }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::onDismissServerDialog, content = ServerCloseText) },
    )
}
