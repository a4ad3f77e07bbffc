/*
 * Keeps the server screen's pairing, revision listing and download state in a single StateFlow,
 * and runs each network step in viewModelScope. Pairing saves the returned credentials to the
 * token store and to the paired flow. Listing and downloading read the server and token from that
 * flow, so they do nothing until a pairing exists. A download only works for a revision found by
 * the last listing, because it looks the revision up in the cached list. Each API or verification
 * outcome becomes a message key for the UI. After a successful pairing, a successful listing or a
 * stored download, a device-stats report is sent and its failures are ignored.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.PairedServer
import com.dalrerex.scheduleapp.data.remote.PairingPayloadCodec
import com.dalrerex.scheduleapp.data.remote.PairingPayloadResult
import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.ServerBaseUrl
import com.dalrerex.scheduleapp.data.remote.TokenStore
import com.dalrerex.scheduleapp.data.remote.dto.RevisionDto
import com.dalrerex.scheduleapp.data.remote.dto.toRequestDto
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloadOutcome
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloader
import com.dalrerex.scheduleapp.domain.revision.VerificationFailure
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * UI orchestration for pairing (QR or manual), then server file discovery, download, and local
 * verification of the downloaded revisions.
 *
 * The IO dispatcher is injectable and defaults to [Dispatchers.IO].
 */
class ServerViewModel(
    private val apiClient: ScheduleApiClient,
    private val tokenStore: TokenStore,
    private val revisionStore: LocalRevisionStore,
    private val deviceStatsCollector: DeviceStatsCollector,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * The server used by every network call, seeded from the token store, with null meaning
     * unpaired. It is kept apart from the display info in the UI state so a listing can compare
     * the server it started with against the current one.
     */
    private val paired = MutableStateFlow(tokenStore.read())
    /**
     * A pairing restored from the token store shows at once, before any network call.
     */
    private val _uiState = MutableStateFlow(ServerUiState(paired = paired.value?.toInfo()))
    val uiState: StateFlow<ServerUiState> = _uiState.asStateFlow()

    /** The last-discovered revisions, kept so download/verify can look up a revision without re-listing. */
    private var lastRevisions: List<RevisionDto> = emptyList()

    // --- Status + pairing inputs -----------------------------------------------------------

    fun onBaseUrlChanged(value: String) = _uiState.update { it.copy(baseUrlInput = value) }

    fun onPairingCodeChanged(value: String) = _uiState.update { it.copy(pairingCodeInput = value) }

    fun onDeviceLabelChanged(value: String) = _uiState.update { it.copy(deviceLabelInput = value) }

    /**
     * Clears only the message and leaves the inputs and the other states as they are.
     */
    fun dismissPairingMessage() = _uiState.update { it.copy(pairingMessage = null) }

    // --- QR pairing ------------------------------------------------------------------------

    /** QR scanned: decode the pairing payload and pre-fill the URL and code fields. */
    fun onQrScanned(rawText: String) {
        // A valid payload fills the URL field with the origin only, not the full URL it carried.
        // An invalid payload leaves both fields untouched and only sets the message.
        when (val result = PairingPayloadCodec.decode(rawText)) {
            is PairingPayloadResult.Valid -> _uiState.update {
                it.copy(
                    baseUrlInput = result.payload.baseUrl.origin,
                    pairingCodeInput = result.payload.pairingCode,
                    pairingMessage = ServerMessage(ServerMessageKey.QR_SCANNED_OK),
                )
            }

            is PairingPayloadResult.Invalid -> _uiState.update {
                it.copy(pairingMessage = ServerMessage(ServerMessageKey.QR_INVALID))
            }
        }
    }

    /** QR scan cancelled: leave the manual fields intact and show a cancelled message. */
    fun onQrCancelled() = _uiState.update {
        it.copy(pairingMessage = ServerMessage(ServerMessageKey.QR_CANCELLED))
    }

    // --- Pairing ---------------------------------------------------------------------------

    /**
     * Parse the entered base URL, then pair with that origin using the trimmed pairing code and
     * device label.
     */
    fun pair() {
        val current = _uiState.value
        // Ignores repeat taps while a request is in flight. The flag is set below and cleared on
        // both the success and the failure path.
        if (current.pairingInProgress) return
        // The URL is checked before the fields, so an unusable URL with an empty code reports
        // PAIR_INVALID_URL, not missing fields.
        val baseUrl = ServerBaseUrl.parse(current.baseUrlInput)
        if (baseUrl == null) {
            _uiState.update { it.copy(pairingMessage = ServerMessage(ServerMessageKey.PAIR_INVALID_URL)) }
            return
        }
        // Whitespace-only input counts as missing: "  " trims to "" and fails the check below,
        // while " ab12 " is sent as "ab12".
        val code = current.pairingCodeInput.trim()
        val label = current.deviceLabelInput.trim()
        if (code.isEmpty() || label.isEmpty()) {
            _uiState.update { it.copy(pairingMessage = ServerMessage(ServerMessageKey.PAIR_MISSING_FIELDS)) }
            return
        }
        // Clears any earlier message so it is not shown beside the new result.
        _uiState.update { it.copy(pairingInProgress = true, pairingMessage = null) }
        viewModelScope.launch {
            when (val outcome = apiClient.pair(baseUrl, code, label)) {
                is ApiOutcome.Success -> {
                    // The device id and label come from the server's response, not from the label
                    // field.
                    val server = PairedServer(
                        baseUrl = baseUrl,
                        deviceId = outcome.value.device_id,
                        deviceLabel = outcome.value.device_label,
                        accessToken = outcome.value.access_token,
                    )
                    // Credentials are saved and the paired flow is set before the UI update. Once
                    // paired changes, any listing still in flight for a previous server fails its
                    // equality check and is dropped.
                    tokenStore.save(server)
                    paired.value = server
                    // Listing results and download states belonged to the previous pairing, so
                    // they are reset. The URL and label fields are kept, and only the code is
                    // cleared.
                    _uiState.update {
                        it.copy(
                            paired = server.toInfo(),
                            pairingCodeInput = "",
                            pairingInProgress = false,
                            pairingMessage = ServerMessage(ServerMessageKey.PAIR_SUCCESS),
                            discovery = DiscoveryUiState.Idle,
                            downloads = emptyMap(),
                        )
                    }
                    // Detached, so the pairing result reaches the UI without waiting for the
                    // report.
                    reportDeviceStatsDetached(server)
                }

                else -> _uiState.update {
                    // Every non-success outcome, including rate limiting, is turned into a message
                    // by toPairingMessage.
                    it.copy(pairingInProgress = false, pairingMessage = toPairingMessage(outcome))
                }
            }
        }
    }

    // --- File discovery --------------------------------------------------------------------

    /** Lists the revisions on the paired server and marks the ones already stored locally. */
    fun checkFilesOnServer() {
        // Does nothing when no server is paired.
        val server = paired.value ?: return
        // Allows only one listing at a time.
        if (_uiState.value.discovery is DiscoveryUiState.Loading) return
        _uiState.update { it.copy(discovery = DiscoveryUiState.Loading) }
        viewModelScope.launch {
            // Uses the server captured at launch, so the later check can tell whether the pairing
            // changed while the request ran.
            val outcome = apiClient.listRevisions(server.baseUrl, server.accessToken)
            // A listing that returns after an unpair or a new pairing belongs to a server no longer
            // paired, and is dropped.
            if (paired.value != server) return@launch
            // A dropped result leaves nothing stuck in Loading, because unpair and a new pairing
            // both set discovery back to Idle.
            when (outcome) {
                is ApiOutcome.Success -> {
                    val revisions = outcome.value.revisions
                    // Cached so downloadAndVerify can find the DTO by id without listing again.
                    lastRevisions = revisions
                    // Revisions with no schedule_month are skipped. If months A < B are present, B
                    // is the latest, and every row with month B is marked.
                    val latestSchedule = revisions.mapNotNull { it.schedule_month }.maxOrNull()
                    // Replaces the server's is_latest set in toRow. When no revision has a month,
                    // latestSchedule is null and every row is false.
                    val rows = revisions.map { it.toRow().copy(isLatest = latestSchedule != null && it.schedule_month == latestSchedule) }
                    // Store lookups run on the IO dispatcher. The result replaces the whole
                    // downloads map, so earlier Downloading or Failed entries are dropped. Only
                    // revisions already stored get an entry, with "" when the stored PDF filename
                    // is null.
                    val downloads = withContext(ioDispatcher) {
                        revisions.mapNotNull { dto -> revisionStore.get(dto.revision_id)?.let { dto.revision_id to RevisionDownloadState.Stored(it.pdfFilename ?: "") } }.toMap()
                    }
                    // Rows and download states change in one update, so the UI never shows one
                    // without the other.
                    _uiState.update { it.copy(discovery = DiscoveryUiState.Loaded(rows), downloads = downloads) }
                    reportDeviceStatsDetached(server)
                }

                // Handled here because toDiscoveryMessage has no case for it and would report it
                // as a server error.
                ApiOutcome.AuthenticationRequired ->
                    _uiState.update {
                        it.copy(
                            discovery = DiscoveryUiState.Error(ServerMessage(ServerMessageKey.DISCOVERY_AUTH_REQUIRED)),
                        )
                    }

                else -> _uiState.update { it.copy(discovery = DiscoveryUiState.Error(toDiscoveryMessage(outcome))) }
            }
        }
    }

    // --- Download and verify ---------------------------------------------------------------

    /**
     * Download a discovered revision and verify it through [RevisionDownloader]; the result becomes
     * the revision's download state.
     */
    fun downloadAndVerify(revisionId: String) {
        val server = paired.value ?: return
        // Silently does nothing for an id missing from the last listing, for example after unpair
        // has emptied the cache.
        val dto = lastRevisions.firstOrNull { it.revision_id == revisionId } ?: return
        // Blocks a second download of the same revision, while other revisions can download at the
        // same time.
        if (_uiState.value.downloads[revisionId] is RevisionDownloadState.Downloading) return
        setDownloadState(revisionId, RevisionDownloadState.Downloading)
        viewModelScope.launch {
            // The whole download and verification runs on the IO dispatcher. setDownloadState
            // merges into the map, so the other revisions' states are kept.
            val outcome = withContext(ioDispatcher) { performDownload(server, dto) }
            setDownloadState(revisionId, outcome)
        }
    }

    /**
     * Turns each downloader outcome into a final download state. The onStored callback sends the
     * stats report, and because that report launches in viewModelScope it can be called from the
     * IO thread.
     */
    private suspend fun performDownload(server: PairedServer, dto: RevisionDto): RevisionDownloadState {
        return when (val downloadOutcome = RevisionDownloader.download(
            apiClient = apiClient,
            server = server,
            dto = dto,
            revisionStore = revisionStore,
            onStored = { reportDeviceStatsDetached(server) },
        )) {
            is RevisionDownloadOutcome.Stored -> RevisionDownloadState.Stored(downloadOutcome.stored.pdfFilename ?: "")
            // AuthenticationRequired maps to DOWNLOAD_AUTH_REQUIRED via toDownloadMessage.
            is RevisionDownloadOutcome.ApiFailed -> RevisionDownloadState.Failed(toDownloadMessage(downloadOutcome.outcome))
            is RevisionDownloadOutcome.VerificationFailed -> RevisionDownloadState.Failed(ServerMessage(downloadOutcome.reason.toMessageKey()))
            // Shares VERIFY_INCOMPATIBLE with the MANIFEST_MALFORMED verification failure.
            RevisionDownloadOutcome.ManifestMalformed -> RevisionDownloadState.Failed(ServerMessage(ServerMessageKey.VERIFY_INCOMPATIBLE))
            // Shows the same DOWNLOAD_NETWORK message as an ApiOutcome.Network failure.
            RevisionDownloadOutcome.NetworkException -> RevisionDownloadState.Failed(ServerMessage(ServerMessageKey.DOWNLOAD_NETWORK))
        }
    }

    /** The stored PDF file for a revision. */
    fun storedPdfFile(revisionId: String): java.io.File? = revisionStore.pdfFile(revisionId)

    /** The stored PDF filename; null when the revision is not stored. */
    fun storedPdfFilename(revisionId: String): String? = revisionStore.get(revisionId)?.pdfFilename

    /** Show the outcome of saving the PDF to the device. */
    fun reportPdfSaved(saved: Boolean) = _uiState.update {
        // Reuses the pairing message slot, so this replaces any pairing message being shown.
        it.copy(pairingMessage = ServerMessage(if (saved) ServerMessageKey.PDF_SAVE_OK else ServerMessageKey.PDF_SAVE_FAILED))
    }

    /** Clear the stored credentials and reset the paired state. */
    fun unpair() {
        // Persisted credentials are cleared first. Setting paired to null makes an in-flight
        // listing drop its result, and emptying the cache makes later download calls return early.
        tokenStore.clear()
        paired.value = null
        lastRevisions = emptyList()
        // The URL and label fields are kept for the next pairing.
        _uiState.update {
            it.copy(
                paired = null,
                pairingCodeInput = "",
                pairingMessage = null,
                discovery = DiscoveryUiState.Idle,
                downloads = emptyMap(),
            )
        }
    }

    /**
     * Closes the client only if it implements AutoCloseable. Otherwise nothing is released here.
     */
    override fun onCleared() {
        (apiClient as? AutoCloseable)?.close()
    }

    /**
     * Collects a device-stats snapshot and reports it to the server. Reporting is best-effort;
     * failures are ignored.
     */
    private fun reportDeviceStatsDetached(server: PairedServer) {
        // Launched separately so the caller's state update does not wait for it. A fresh snapshot
        // is collected on the IO dispatcher for each report, and runCatching swallows any error
        // from the report call.
        viewModelScope.launch {
            val snapshot = withContext(ioDispatcher) { deviceStatsCollector.collect() }
            runCatching {
                apiClient.reportDeviceStats(server.baseUrl, server.accessToken, snapshot.toRequestDto())
            }
        }
    }

    /**
     * Adds or replaces only this revision's entry, so the other revisions keep their states.
     */
    private fun setDownloadState(revisionId: String, state: RevisionDownloadState) =
        _uiState.update { it.copy(downloads = it.downloads + (revisionId to state)) }

    // --- Mapping helpers -------------------------------------------------------------------

    private fun PairedServer.toInfo() = PairedInfo(baseUrl.origin, deviceLabel, deviceId)

    /**
     * isLatest starts as the server's flag, and the listing overwrites it. warningCount is only
     * the size of the warnings list.
     */
    private fun RevisionDto.toRow() = RevisionRow(
        revisionId = revision_id,
        month = schedule_month,
        pdfFilename = artifacts.pdf.original_filename,
        jsonFilename = artifacts.json.original_filename,
        pdfSizeBytes = artifacts.pdf.size_bytes,
        jsonSizeBytes = artifacts.json.size_bytes,
        pageCount = page_count,
        publishedAt = published_at,
        expiresAt = expires_at,
        warningCount = warnings.size,
        isLatest = is_latest,
    )

    /**
     * Groups the failures into three keys: integrity mismatches, an unsupported or malformed
     * format, and a revision that is not available for use.
     */
    private fun VerificationFailure.toMessageKey(): ServerMessageKey = when (this) {
        VerificationFailure.PDF_HASH_MISMATCH,
        VerificationFailure.PDF_SIZE_MISMATCH,
        VerificationFailure.JSON_HASH_MISMATCH,
        VerificationFailure.JSON_SIZE_MISMATCH,
        VerificationFailure.REVISION_ID_MISMATCH,
            -> ServerMessageKey.VERIFY_INTEGRITY_MISMATCH

        VerificationFailure.MANIFEST_MALFORMED,
        VerificationFailure.MANIFEST_SCHEMA_UNSUPPORTED,
        VerificationFailure.CONTRACT_INCOMPATIBLE,
            -> ServerMessageKey.VERIFY_INCOMPATIBLE

        VerificationFailure.NOT_PUBLISHED,
        VerificationFailure.VALIDATION_NOT_CLEAN,
            -> ServerMessageKey.VERIFY_UNAVAILABLE
    }

    /**
     * The retry delay is passed on only for rate limiting. Any outcome not listed here falls back
     * to PAIR_SERVER_ERROR.
     */
    private fun toPairingMessage(outcome: ApiOutcome<*>): ServerMessage = when (outcome) {
        ApiOutcome.PairingCodeInvalid -> ServerMessage(ServerMessageKey.PAIR_INVALID_CODE)
        is ApiOutcome.RateLimited -> ServerMessage(ServerMessageKey.PAIR_RATE_LIMITED, outcome.retryAfterSeconds)
        is ApiOutcome.Network -> ServerMessage(ServerMessageKey.PAIR_NETWORK)
        is ApiOutcome.Malformed -> ServerMessage(ServerMessageKey.PAIR_MALFORMED)
        is ApiOutcome.ServerError -> ServerMessage(ServerMessageKey.PAIR_SERVER_ERROR)
        else -> ServerMessage(ServerMessageKey.PAIR_SERVER_ERROR)
    }

    /**
     * AuthenticationRequired never reaches this, because the listing handles it first. Any other
     * unlisted outcome gives DISCOVERY_SERVER_ERROR.
     */
    private fun toDiscoveryMessage(outcome: ApiOutcome<*>): ServerMessage = when (outcome) {
        is ApiOutcome.RateLimited -> ServerMessage(ServerMessageKey.DISCOVERY_RATE_LIMITED, outcome.retryAfterSeconds)
        is ApiOutcome.Network -> ServerMessage(ServerMessageKey.DISCOVERY_NETWORK)
        is ApiOutcome.Malformed -> ServerMessage(ServerMessageKey.DISCOVERY_MALFORMED)
        is ApiOutcome.ServerError -> ServerMessage(ServerMessageKey.DISCOVERY_SERVER_ERROR)
        else -> ServerMessage(ServerMessageKey.DISCOVERY_SERVER_ERROR)
    }

    /**
     * For ServerError, status 503 with any code gives DOWNLOAD_UNAVAILABLE, and so does status 500
     * with code ARTIFACT_UNAVAILABLE. Status 500 with any other code gives DOWNLOAD_SERVER_ERROR.
     */
    private fun toDownloadMessage(outcome: ApiOutcome<*>): ServerMessage = when (outcome) {
        ApiOutcome.AuthenticationRequired -> ServerMessage(ServerMessageKey.DOWNLOAD_AUTH_REQUIRED)
        ApiOutcome.RevisionNotFound -> ServerMessage(ServerMessageKey.DOWNLOAD_UNAVAILABLE)
        is ApiOutcome.RateLimited -> ServerMessage(ServerMessageKey.DOWNLOAD_RATE_LIMITED, outcome.retryAfterSeconds)
        is ApiOutcome.Network -> ServerMessage(ServerMessageKey.DOWNLOAD_NETWORK)
        // 503 or ARTIFACT_UNAVAILABLE map to DOWNLOAD_UNAVAILABLE.
        is ApiOutcome.ServerError -> if (outcome.status == 503 || outcome.code == "ARTIFACT_UNAVAILABLE") {
            ServerMessage(ServerMessageKey.DOWNLOAD_UNAVAILABLE)
        } else {
            ServerMessage(ServerMessageKey.DOWNLOAD_SERVER_ERROR)
        }
        else -> ServerMessage(ServerMessageKey.DOWNLOAD_SERVER_ERROR)
    }

    /**
     * Builds the view model with the default IO dispatcher, since no dispatcher can be passed
     * through here.
     */
    class Factory(
        private val apiClient: ScheduleApiClient,
        private val tokenStore: TokenStore,
        private val revisionStore: LocalRevisionStore,
        private val deviceStatsCollector: DeviceStatsCollector,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so any requested class gets a ServerViewModel cast to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            ServerViewModel(apiClient, tokenStore, revisionStore, deviceStatsCollector) as T
    }
}
