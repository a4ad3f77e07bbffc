/*
 * Builds the Import tab's server screen and the view models behind it. A route makes two view
 * model factories over file stores in the app's files directory, and the screen draws pairing,
 * discovered revisions, downloads and the magic roster card from the two state flows it collects.
 * User actions go back as view model calls, so the screen keeps no copy of server data. Only local
 * UI state lives in the composables: the open pairing form, the pending unpair confirmation, the
 * revision being saved and the share-QR dialog. Results from the QR scanner and the system
 * document creator come back through activity-result launchers and are forwarded to the view
 * model.
 */
package com.dalrerex.scheduleapp.ui.server

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.BuildConfig
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.remote.KeystoreTokenStore
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.widget.NextDayAlarmWidget
import com.dalrerex.scheduleapp.widget.RosterCalendarWidget
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Import tab's server part: builds [ServerViewModel] and [MagicRosterViewModel] from the
 * file stores under filesDir and shows [ServerScreen].
 */
@Composable
fun ServerRoute(
    modifier: Modifier = Modifier,
    onContinueToMyPdfs: () -> Unit = {},
    onOpenRoster: () -> Unit = {},
    onOpenManualEntry: () -> Unit = {},
) {
    // The application context outlives the activity, and the stores and collectors built from it
    // are kept by view models, which survive activity recreation.
    val appContext = LocalContext.current.applicationContext
    // Passed only to the magic roster factory; the server view model gets no trigger.
    val dataChangeTrigger = rememberScheduleDataChangeTrigger()
    // Each view model gets its own client, because each closes its client when it is cleared.
    val serverFactory = remember {
        // This factory and the magic one each build their own revision store over the same
        // "revision_store" directory, so both view models work on the same revision files on disk.
        ServerViewModel.Factory(
            apiClient = KtorScheduleApiClient(),
            tokenStore = KeystoreTokenStore(appContext),
            revisionStore = FileRevisionStore(File(appContext.filesDir, "revision_store")),
            deviceStatsCollector = buildDeviceStatsCollector(appContext),
        )
    }
    // Besides the shared revision directory, each store here sits at its own fixed file or
    // directory name under filesDir; renaming one leaves earlier data behind under the old name.
    val magicFactory = remember {
        MagicRosterViewModel.Factory(
            apiClient = KtorScheduleApiClient(),
            tokenStore = KeystoreTokenStore(appContext),
            revisionStore = FileRevisionStore(File(appContext.filesDir, "revision_store")),
            overlayStore = FileReviewOverlayStore(File(appContext.filesDir, "review_overlay")),
            activeScheduleStore = FileActiveScheduleStore(File(appContext.filesDir, "active_schedule")),
            identityStore = FileEmployeeIdentityStore(File(appContext.filesDir, "identity.json")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(appContext.filesDir, "effective_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(appContext.filesDir, "rules_dictionary.json")),
            scheduleDataChangeTrigger = dataChangeTrigger,
            deviceStatsCollector = buildDeviceStatsCollector(appContext),
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(appContext.filesDir, "dual_month_preferences.json")),
        )
    }
    // viewModel() returns the existing instance for this owner and class when there is one, so the
    // factory and the clients it holds are used only on first creation.
    val serverViewModel: ServerViewModel = viewModel(factory = serverFactory)
    val magicViewModel: MagicRosterViewModel = viewModel(factory = magicFactory)
    ServerScreen(
        viewModel = serverViewModel,
        magicViewModel = magicViewModel,
        onContinueToMyPdfs = onContinueToMyPdfs,
        onOpenRoster = onOpenRoster,
        onOpenManualEntry = onOpenManualEntry,
        modifier = modifier,
    )
}

/**
 * The device stats collector over the app's stores, as the Import tab, the pairing and magic-roster
 * view models and the start-up report use it. The widget checks run each time stats are collected.
 */
internal fun buildDeviceStatsCollector(appContext: Context): DeviceStatsCollector {
    // One Glance manager serves both widget checks; each check is true when at least one instance
    // of that widget class has a Glance id, e.g. two roster calendars placed gives true and none
    // gives false.
    val glanceManager = GlanceAppWidgetManager(appContext)
    // The collector gets its own store instances, separate from the view models' ones but over the
    // same file paths, such as the shared "active_schedule" directory.
    return DeviceStatsCollector(
        activeScheduleStore = FileActiveScheduleStore(File(appContext.filesDir, "active_schedule")),
        alarmPreferencesStore = FileAlarmPreferencesStore(File(appContext.filesDir, "alarm_preferences.json")),
        toolboxPreferencesStore = FileToolboxPreferencesStore(File(appContext.filesDir, "toolbox_preferences.json")),
        versionCheckPreferencesStore = FileVersionCheckPreferencesStore(File(appContext.filesDir, "version_check_preferences.json")),
        appVersion = BuildConfig.VERSION_NAME,
        isWidgetNextDayPlaced = { glanceManager.getGlanceIds(NextDayAlarmWidget::class.java).isNotEmpty() },
        isWidgetRosterCalendarPlaced = { glanceManager.getGlanceIds(RosterCalendarWidget::class.java).isNotEmpty() },
    )
}

/**
 * Pairing (QR or typed), the paired server with its files, the magic roster card, manual entry
 * and the share-the-app dialog.
 */
@Composable
fun ServerScreen(
    viewModel: ServerViewModel,
    magicViewModel: MagicRosterViewModel,
    onContinueToMyPdfs: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenManualEntry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen keeps the last value until it is started again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val magicState by magicViewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Coroutines launched here, such as the PDF copy and the QR fetch, are cancelled when this
    // composable leaves composition.
    val scope = rememberCoroutineScope()

    // Revision whose PDF is being saved while the system picker is open.
    var savingRevisionId by rememberSaveable { mutableStateOf<String?>(null) }
    // Saving takes two steps: onSave records the revision id, then launches the picker, because
    // the result callback receives only the chosen uri; the id is saveable so it survives activity
    // recreation while the picker is open.
    val savePdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri ->
        val revisionId = savingRevisionId
        // Cleared before any early return, so a cancelled or failed pick never leaves a stale id
        // for the next save.
        savingRevisionId = null
        // A null uri means the picker was cancelled; nothing is reported in that case, and a
        // missing id ends the flow silently too.
        if (uri == null || revisionId == null) return@rememberLauncherForActivityResult
        val source = viewModel.storedPdfFile(revisionId)
        // With no stored PDF for that revision the failure is reported at once instead of
        // launching a copy.
        if (source == null) {
            viewModel.reportPdfSaved(false)
        } else {
            // The copy runs in the composition scope with the source file and the destination uri.
            scope.launch { savePdf(viewModel, context, uri, source) }
        }
    }

    // Saveable so the typed-pairing form stays open across rotation; it opens from the manual
    // button or any scan result and closes through Back or a confirmed unpair.
    var pairingFormOpen by rememberSaveable { mutableStateOf(false) }
    // Read in composition, because stringResource can't be called inside the startScan lambda.
    val scanPrompt = stringResource(R.string.server_scan_qr_prompt)
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // ScanContract gives null contents when the scan is cancelled or backed out, which is
        // reported as a cancelled scan.
        if (contents == null) {
            viewModel.onQrCancelled()
        } else {
            // Any scanned text opens the form, valid or not; the view model decides what the
            // contents mean.
            viewModel.onQrScanned(contents)
            pairingFormOpen = true
        }
    }
    // Limits the scanner to QR codes, with the prompt text and no beep; both the not-paired button
    // and the form's scan button call it.
    val startScan = {
        scanLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(scanPrompt)
                .setBeepEnabled(false),
        )
    }

    var confirmUnpair by rememberSaveable { mutableStateOf(false) }
    // The dialog shows while this flag is true; only its confirm button unpairs, and it also
    // closes the pairing form so the not-paired buttons appear once pairing is gone.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = serverUnpairConfirmTitle,
            text = serverUnpairConfirmMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnpair = false
                        pairingFormOpen = false
                        viewModel.unpair()
                    },
                    content = serverUnpairConfirmButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }, content = serverUnpairConfirmCancel)
            },
        )
    }

    // Plain remember, not saveable, so the share dialog and any loaded image are dropped when the
    // activity is recreated.
    val qrDialogState = remember { mutableStateOf<QrDialogState?>(null) }
    // Composed before the column and reading the same state holder; it draws nothing while the
    // state is null or Hidden.
    ShareQrDialog(qrDialogState)
    // Error texts are resolved here in composition and handed to loadQrImage, which runs in a
    // coroutine outside it.
    val qrErrorUnknown = stringResource(R.string.server_share_qr_error_unknown)
    val qrErrorNetwork = stringResource(R.string.server_share_qr_error_network)
    val qrErrorServer = stringResource(R.string.server_share_qr_error_server)

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The state is set to Loading before the fetch is launched, so the dialog opens at
            // once with a spinner.
            OutlinedButton(
                onClick = {
                    qrDialogState.value = QrDialogState.Loading
                    scope.launch { loadQrImage(qrErrorUnknown, qrErrorNetwork, qrErrorServer, qrDialogState) }
                },
                content = serverShareQrButton,
            )
            OutlinedButton(onClick = onOpenManualEntry, content = manualEntryOpenButton)
        }

        Text(stringResource(R.string.server_pairing_heading), style = MaterialTheme.typography.titleMedium)
        // A pairing message stays on screen until tapped; tapping hands it back to
        // dismissPairingMessage.
        state.pairingMessage?.let { message ->
            Text(
                text = message.resolve(),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clickable { viewModel.dismissPairingMessage() },
            )
        }

        // Three cases in priority order: a pairing shows the server section even if the form flag
        // is still set, an open form shows the inputs, and otherwise the scan and manual-pair
        // buttons show.
        val paired = state.paired
        if (paired != null) {
            // For the save file name the view model's stored name is used, falling back to the
            // revision id plus ".pdf", e.g. "r42" gives "r42.pdf".
            PairedSection(
                paired = paired,
                state = state,
                onUnpair = { confirmUnpair = true },
                onCheckFiles = viewModel::checkFilesOnServer,
                onDownload = viewModel::downloadAndVerify,
                onContinueToMyPdfs = onContinueToMyPdfs,
                onSave = { revisionId ->
                    savingRevisionId = revisionId
                    savePdfLauncher.launch(viewModel.storedPdfFilename(revisionId) ?: "$revisionId.pdf")
                },
            )
        } else if (pairingFormOpen) {
            PairingForm(
                state = state,
                viewModel = viewModel,
                onScan = startScan,
                onBack = { pairingFormOpen = false },
            )
        } else {
            Text(stringResource(R.string.server_not_paired), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = startScan, content = serverScanQr)
                OutlinedButton(onClick = { pairingFormOpen = true }) {
                    Text(stringResource(R.string.server_pair_manually))
                }
            }
        }

        // The magic roster card shows in every pairing state, below whichever section was chosen
        // above.
        MagicRosterCard(
            state = magicState,
            onNameChanged = magicViewModel::onNameChanged,
            onActivate = magicViewModel::activate,
            onEdit = magicViewModel::onEditRequested,
            onOpenRoster = onOpenRoster,
        )
    }
}

/**
 * Three single-line fields bound to the view model's input strings; each keystroke goes to the
 * view model, and the shown text is whatever its state holds next, with Pair, scan and Back below.
 */
@Composable
private fun PairingForm(
    state: ServerUiState,
    viewModel: ServerViewModel,
    onScan: () -> Unit,
    onBack: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = state.baseUrlInput,
            onValueChange = viewModel::onBaseUrlChanged,
            label = serverBaseUrlLabel,
            placeholder = serverBaseUrlPlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.pairingCodeInput,
            onValueChange = viewModel::onPairingCodeChanged,
            label = serverPairingCodeLabel,
            placeholder = serverPairingCodePlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.deviceLabelInput,
            onValueChange = viewModel::onDeviceLabelChanged,
            label = serverDeviceLabelLabel,
            placeholder = serverDeviceLabelPlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pair is disabled while a pairing call runs, so a second tap can't start another; the
            // spinner beside it shows for the same period.
            Button(onClick = viewModel::pair, enabled = !state.pairingInProgress) {
                Text(stringResource(R.string.server_pair_button))
            }
            OutlinedButton(onClick = onScan, content = serverScanQr)
            TextButton(onClick = onBack, content = serverPairingBack)
            if (state.pairingInProgress) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Shows the paired origin and device, the check-files and unpair buttons, then whatever the last
 * discovery produced, looking up each row's download state by revision id.
 */
@Composable
private fun PairedSection(
    paired: PairedInfo,
    state: ServerUiState,
    onUnpair: () -> Unit,
    onCheckFiles: () -> Unit,
    onDownload: (String) -> Unit,
    onContinueToMyPdfs: () -> Unit,
    onSave: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.server_paired_with, paired.baseUrlOrigin), style = MaterialTheme.typography.bodyMedium)
        Text(
            stringResource(R.string.server_paired_device, paired.deviceLabel, paired.deviceId),
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled only while discovery is loading; from Idle, Error or Loaded it can be
            // pressed again to refresh the list.
            Button(
                onClick = onCheckFiles,
                enabled = state.discovery !is DiscoveryUiState.Loading,
                content = serverCheckFiles,
            )
            OutlinedButton(onClick = onUnpair, content = serverUnpair)
        }
        when (val discovery = state.discovery) {
            DiscoveryUiState.Idle -> Unit
            DiscoveryUiState.Loading -> CircularProgressIndicator()
            is DiscoveryUiState.Error -> Text(
                text = discovery.message.resolve(),
                color = MaterialTheme.colorScheme.error,
            )
            is DiscoveryUiState.Loaded -> {
                // An empty list shows the no-revisions note, and the loop below then draws
                // nothing.
                if (discovery.revisions.isEmpty()) {
                    Text(stringResource(R.string.server_no_revisions))
                }
                // Rows with no entry in the downloads map get null and show the download button.
                discovery.revisions.forEach { row ->
                    RevisionRowCard(
                        row = row,
                        download = state.downloads[row.revisionId],
                        onDownload = { onDownload(row.revisionId) },
                        onContinueToMyPdfs = onContinueToMyPdfs,
                        onSave = { onSave(row.revisionId) },
                    )
                }
            }
        }
    }
}

/**
 * One card per revision: month with a latest badge, file names and sizes, page and warning counts,
 * publish and expiry times, then a control chosen by the download state.
 */
@Composable
private fun RevisionRowCard(
    row: RevisionRow,
    download: RevisionDownloadState?,
    onDownload: () -> Unit,
    onContinueToMyPdfs: () -> Unit,
    onSave: () -> Unit,
) {
    // Fallback used both for names the server left null and for an empty stored name.
    val unnamed = stringResource(R.string.server_revision_unnamed)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null month shows the unknown-month text instead of the formatted month.
                Text(
                    text = row.month?.let { stringResource(R.string.server_revision_month, it) }
                        ?: stringResource(R.string.server_revision_month_unknown),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (row.isLatest) {
                    Text(
                        text = stringResource(R.string.server_revision_latest),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            Text(
                text = stringResource(
                    R.string.server_revision_files,
                    row.pdfFilename ?: unnamed,
                    formatBytes(row.pdfSizeBytes),
                    row.jsonFilename ?: unnamed,
                    formatBytes(row.jsonSizeBytes),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // A null page count prints "-", as do null publish and expiry times below; the warning
            // count has no null case.
            Text(
                text = stringResource(R.string.server_revision_details, row.pageCount?.toString() ?: "-", row.warningCount),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = stringResource(R.string.server_revision_published, row.publishedAt ?: "-", row.expiresAt ?: "-"),
                style = MaterialTheme.typography.bodySmall,
            )
            // null shows the download button, Downloading a spinner, Failed the error with a retry
            // that calls the same onDownload, and Stored the continue and save buttons.
            when (download) {
                null -> Button(onClick = onDownload, content = serverRevisionDownload)
                RevisionDownloadState.Downloading -> Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.server_revision_downloading))
                }
                is RevisionDownloadState.Failed -> {
                    Text(text = download.message.resolve(), color = MaterialTheme.colorScheme.error)
                    Button(onClick = onDownload, content = serverRevisionRetry)
                }
                is RevisionDownloadState.Stored -> {
                    // ifEmpty catches an empty stored name, which the null fallbacks above would
                    // not.
                    Text(stringResource(R.string.server_revision_stored, download.pdfFilename.ifEmpty { unnamed }))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onContinueToMyPdfs, content = serverRevisionContinueToMyPdfs)
                        OutlinedButton(onClick = onSave, content = serverRevisionSaveToDownloads)
                    }
                }
            }
        }
    }
}

/**
 * Dialog driven by the shared state: Loading shows a spinner, Loaded the QR image at 220dp and
 * Error the message, with the share link and its copy button in every visible state; dismissing
 * and Close both set Hidden.
 */
@Composable
private fun ShareQrDialog(qrDialogState: androidx.compose.runtime.MutableState<QrDialogState?>) {
    val current = qrDialogState.value
    // Null means never opened and Hidden means closed; both skip the dialog entirely.
    if (current == null || current == QrDialogState.Hidden) return
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    // The copy coroutine belongs to the dialog's composition and is cancelled when the dialog
    // closes.
    val scope = rememberCoroutineScope()
    val url = stringResource(R.string.server_share_qr_link_url)
    val copiedMessage = stringResource(R.string.server_share_qr_link_copied)
    AlertDialog(
        onDismissRequest = { qrDialogState.value = QrDialogState.Hidden },
        title = serverShareQrDialogTitle,
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (current) {
                    QrDialogState.Loading -> CircularProgressIndicator()
                    is QrDialogState.Loaded -> Image(
                        bitmap = current.image,
                        contentDescription = stringResource(R.string.server_share_qr_dialog_title),
                        modifier = Modifier.size(220.dp),
                    )
                    is QrDialogState.Error -> Text(current.message, color = MaterialTheme.colorScheme.error)
                    // Unreachable after the early return, but it keeps the when exhaustive.
                    QrDialogState.Hidden -> Unit
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(url, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = { scope.launch { copyShareLink(clipboard, url, context, copiedMessage) } },
                        content = serverShareQrLinkCopy,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { qrDialogState.value = QrDialogState.Hidden }, content = serverShareQrClose)
        },
    )
}

/**
 * Below 1024 the exact byte count is printed; otherwise half a KB is added before integer division
 * to round to the nearest KB, e.g. 1535 gives "1 KB", 1536 gives "2 KB" and 1023 gives "1023 B".
 */
private fun formatBytes(bytes: Long): String =
    if (bytes < 1024) "$bytes B" else "${(bytes + 512) / 1024} KB"

/** Maps a [ServerMessage]'s key to its text. */
@Composable
private fun ServerMessage.resolve(): String = when (key) {
    // A when expression with no else branch, so it must cover every key; adding a key without a
    // branch here stops the build.
    ServerMessageKey.PAIR_SUCCESS -> stringResource(R.string.server_msg_pair_success)
    ServerMessageKey.PAIR_INVALID_URL -> stringResource(R.string.server_msg_pair_invalid_url)
    ServerMessageKey.PAIR_INVALID_CODE -> stringResource(R.string.server_msg_pair_invalid_code)
    ServerMessageKey.PAIR_MISSING_FIELDS -> stringResource(R.string.server_msg_pair_missing_fields)
    // Rate limits from pairing, discovery and download share one text; a set retryAfterSeconds
    // picks the variant formatted with it, e.g. 30 gives the text with 30, and null gives the
    // plain text.
    ServerMessageKey.PAIR_RATE_LIMITED,
    ServerMessageKey.DISCOVERY_RATE_LIMITED,
    ServerMessageKey.DOWNLOAD_RATE_LIMITED,
    -> retryAfterSeconds?.let { stringResource(R.string.server_msg_rate_limited_seconds, it) }
        ?: stringResource(R.string.server_msg_rate_limited)
    // Network failures show the same text whichever stage they came from.
    ServerMessageKey.PAIR_NETWORK,
    ServerMessageKey.DISCOVERY_NETWORK,
    ServerMessageKey.DOWNLOAD_NETWORK,
    -> stringResource(R.string.server_msg_network)
    // Only pairing and discovery have a malformed-response key.
    ServerMessageKey.PAIR_MALFORMED,
    ServerMessageKey.DISCOVERY_MALFORMED,
    -> stringResource(R.string.server_msg_malformed)
    // Server errors from all three stages share one text.
    ServerMessageKey.PAIR_SERVER_ERROR,
    ServerMessageKey.DISCOVERY_SERVER_ERROR,
    ServerMessageKey.DOWNLOAD_SERVER_ERROR,
    -> stringResource(R.string.server_msg_server_error)
    ServerMessageKey.QR_SCANNED_OK -> stringResource(R.string.server_msg_qr_scanned_ok)
    ServerMessageKey.QR_INVALID -> stringResource(R.string.server_msg_qr_invalid)
    ServerMessageKey.QR_CANCELLED -> stringResource(R.string.server_msg_qr_cancelled)
    // Auth-required keys come from discovery and download only; pairing has none.
    ServerMessageKey.DISCOVERY_AUTH_REQUIRED,
    ServerMessageKey.DOWNLOAD_AUTH_REQUIRED,
    -> stringResource(R.string.server_msg_auth_required)
    ServerMessageKey.DOWNLOAD_UNAVAILABLE -> stringResource(R.string.server_msg_download_unavailable)
    // Verification keys each map to their own text rather than a shared one.
    ServerMessageKey.VERIFY_INTEGRITY_MISMATCH -> stringResource(R.string.server_msg_verify_integrity)
    ServerMessageKey.VERIFY_INCOMPATIBLE -> stringResource(R.string.server_msg_verify_incompatible)
    ServerMessageKey.VERIFY_UNAVAILABLE -> stringResource(R.string.server_msg_verify_unavailable)
    ServerMessageKey.PDF_SAVE_OK -> stringResource(R.string.server_msg_pdf_save_ok)
    ServerMessageKey.PDF_SAVE_FAILED -> stringResource(R.string.server_msg_pdf_save_failed)
}
