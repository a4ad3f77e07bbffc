/*
 * Renders the import screen: a title row with version-check controls sits above the download
 * content, and dialogs are driven by the version-check state. A VersionCheckViewModel, built
 * through a remembered factory, exposes uiState. Its missedEntries and infoResult fields each show
 * a dialog while they are non-null, and its isChecking and checkForUpdatesEnabled fields drive the
 * progress indicator and the switch. Choosing to download from the update dialog dismisses it,
 * stores a new ApkUpdateDownloader in local state and starts it in a coroutine. While that holder
 * is set, a progress dialog follows the downloader's state until install or dismissal clears it.
 * The navigation callbacks pass straight through to ServerRoute.
 */
package com.dalrerex.scheduleapp.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.BuildConfig
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.remote.KeystoreTokenStore
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.versioncheck.ApkUpdateDownloader
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckService
import com.dalrerex.scheduleapp.ui.server.ServerRoute
import com.dalrerex.scheduleapp.ui.server.buildDeviceStatsCollector
import com.dalrerex.scheduleapp.ui.versioncheck.UpdateProgressDialog
import com.dalrerex.scheduleapp.ui.versioncheck.VersionCheckInfoDialog
import com.dalrerex.scheduleapp.ui.versioncheck.VersionCheckViewModel
import com.dalrerex.scheduleapp.ui.versioncheck.VersionUpdateDialog
import com.dalrerex.scheduleapp.ui.versioncheck.versionCheckViewModelFactory
import java.io.File
import kotlinx.coroutines.launch

/**
 * Top-level screen that hosts both the download UI ([ServerRoute]) and the version-check
 * controls (toggle switch, progress indicator and version badge) in a horizontal row above
 * the download UI.
 *
 * Version-check dialogs ([VersionUpdateDialog], [VersionCheckInfoDialog]) and the update
 * download progress dialog are rendered here, outside the main content column.
 */
@Composable
fun ScheduleScreen(
    onContinueToMyPdfs: () -> Unit = {},
    onOpenRoster: () -> Unit = {},
    onOpenManualEntry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The objects created below, including the downloader launched from the dialog, receive the
    // application context rather than the context tied to this screen's host.
    val appContext = context.applicationContext
    // With no keys, the factory and its stores and clients are built once each time this screen
    // enters the composition. The viewModel call uses the factory only when no
    // VersionCheckViewModel exists yet, so on a later entry these objects can be built and never
    // used.
    val versionFactory = remember {
        // preferencesStore opens the same file as the version-check store in buildDeviceStatsCollector.
        versionCheckViewModelFactory(
            preferencesStore = FileVersionCheckPreferencesStore(File(appContext.filesDir, "version_check_preferences.json")),
            updateService = VersionCheckService(),
            appVersion = BuildConfig.VERSION_CODE,
            tokenStore = KeystoreTokenStore(appContext),
            apiClient = KtorScheduleApiClient(),
            statsCollector = buildDeviceStatsCollector(appContext),
        )
    }
    // The view model belongs to the nearest ViewModelStoreOwner and survives recomposition and
    // configuration changes. The factory matters only at its first creation.
    val viewModel: VersionCheckViewModel = viewModel(factory = versionFactory)
    // Collection pauses when the lifecycle falls below STARTED. Each new uiState value triggers
    // recomposition of the reads below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This scope is cancelled when ScheduleScreen leaves the composition, and so is the download
    // coroutine launched from it.
    val androidScope = rememberCoroutineScope()

    // Update download state — launched by the dialog's Update button.
    var activeDownloader by remember { mutableStateOf<ApkUpdateDownloader?>(null) }

    // Version check dialogs
    uiState.missedEntries?.let { missed ->
        VersionUpdateDialog(
            missedEntries = missed,
            onDownloadNow = {
                viewModel.onVersionUpdateDialogDismissed()
                val dl = ApkUpdateDownloader(appContext)
                activeDownloader = dl
                androidScope.launch { dl.start() }
            },
            onLater = { viewModel.onVersionUpdateDialogDismissed() },
        )
    }

    // This dialog is shown whenever infoResult is non-null, independently of the update dialog
    // above. Both can appear at once if the state carries both.
    uiState.infoResult?.let { result ->
        VersionCheckInfoDialog(
            result = result,
            onDismiss = { viewModel.onInfoDialogDismissed() },
        )
    }

    // Update download progress dialog
    activeDownloader?.let { dl ->
        val downloadState by dl.state.collectAsState()
        // Clearing activeDownloader in either callback removes this dialog on the next
        // recomposition. Because dl is the captured local, launchInstall still reaches the same
        // downloader before the holder is nulled.
        UpdateProgressDialog(
            state = downloadState,
            onStartUpdate = { dl.launchInstall(); activeDownloader = null },
            onDismiss = { activeDownloader = null },
        )
    }

    // Content
    val scheduleTitle = stringResource(R.string.destination_import)

    // The caller's modifier is applied only to this outer Column, so any size or padding it
    // carries frames the whole screen.
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title row — "Import" heading + version-check toggle + version badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the title takes all leftover width, which pushes the indicator,
            // switch and badge to the row's end.
            Text(
                text = scheduleTitle,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )

            // Progress indicator (shown while checking for updates)
            if (uiState.isChecking) {
                // Only the height is constrained here. The indicator shows under the same
                // condition that disables the switch.
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 8.dp).height(18.dp),
                    strokeWidth = 2.dp,
                )
            }

            // Version-check toggle
            val switchLabel = stringResource(R.string.version_check_switch_label)
            // The description is resolved here because the semantics block below is not composable
            // and cannot call stringResource itself.
            val switchDesc = stringResource(R.string.version_check_switch_content_description)
            Text(switchLabel, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 4.dp))
            // The checked position comes from uiState rather than local state, so the switch moves
            // only after the view model publishes the new value it receives through
            // onSwitchToggled.
            Switch(
                checked = uiState.checkForUpdatesEnabled,
                onCheckedChange = viewModel::onSwitchToggled,
                enabled = !uiState.isChecking,
                modifier = Modifier.semantics { contentDescription = switchDesc },
            )

            // Version badge
            Text(
                text = "v${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        // Inside the Column, weight(1f) gives ServerRoute all the height left below the title row.
        ServerRoute(
            modifier = Modifier.weight(1f),
            onContinueToMyPdfs = onContinueToMyPdfs,
            onOpenRoster = onOpenRoster,
            onOpenManualEntry = onOpenManualEntry,
        )
    }
}
