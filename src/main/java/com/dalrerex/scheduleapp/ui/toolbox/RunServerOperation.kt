/*
 * Runs one toolbox server request, either a confirmation or a history check depending on the
 * dialog mode, and folds the outcome into stored and UI state. On success, the fetched history is
 * mapped against active schedules, the rules dictionary, numeric time overrides and shift-type
 * anchors. The resulting matches and a signature of those inputs are saved to the server state
 * store, schedule data is regenerated, and the UI shows the new history. On failure only UI state
 * changes: field errors for two credential kinds, an error log line and the message. Both paths
 * end by clearing serverPipelineRunning.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerFailureKind
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerResult
import com.dalrerex.scheduleapp.data.toolbox.normalizeToolboxServerOrigin
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryMapper
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerMappingContext
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState

import java.time.Instant

import kotlinx.coroutines.flow.update

/**
 * Suspends for the client call, and each stage message the client reports goes to
 * appendServerStage. Only trackedRow is read from initial, which is the UI state captured before
 * the request; it supplies the shift date a confirmation targets and the date checked for becoming
 * confirmed.
 */
internal suspend fun ToolboxViewModel.runServerOperation(
    mode: ToolboxServerDialogMode,
    settings: ToolboxNetworkSettings,
    credentials: ToolboxCredentials,
    initial: ToolboxUiState,
) {
    // Both client calls take the same URL, credentials and stage callback; only CONFIRM submits a
    // confirmation, and any other mode just reads history.
    val result = if (mode == ToolboxServerDialogMode.CONFIRM) {
        serverClient.confirm(
            settings.requiredUrl,
            credentials,
            ::appendServerStage,
        )
    } else {
        serverClient.checkHistory(
            settings.requiredUrl,
            credentials,
            ::appendServerStage,
        )
    }

    when (result) {
        is ToolboxServerResult.Success -> {
            // The mapping inputs are read once into locals, so the mapper and the signature below
            // are built from the same values.
            val activeSchedules = resolveActiveSchedules()
            val rulesDictionary = rulesDictionaryStore.get()
            val numericOverrides = numericTimeOverridesStore.get()
            val shiftTypeAnchors = shiftTypeAnchorStore.get()
            // forcedLatestShiftDate is set only in CONFIRM mode, and it is null there too when
            // there is no tracked row.
            val matches = ToolboxServerHistoryMapper.map(
                history = result.history,
                activeSchedules = activeSchedules,
                dictionary = rulesDictionary,
                numericOverrides = numericOverrides,
                fallbackAnchors = shiftTypeAnchors,
                scheduleZone = clock.zone,
                forcedLatestShiftDate = if (mode == ToolboxServerDialogMode.CONFIRM) initial.trackedRow?.date else null,
            )
            // mappingContextHash ties the stored matches to the schedules, dictionary, overrides,
            // anchors and zone that produced them; serverOrigin becomes an empty string when
            // normalization returns null.
            serverStateStore.set(
                ToolboxServerState(
                    history = result.history,
                    fetchedAtEpochMillis = Instant.now(clock).toEpochMilli(),
                    mechanicId = credentials.mechanicId,
                    serverOrigin = normalizeToolboxServerOrigin(settings.requiredUrl).orEmpty(),
                    effectiveConfirmations = matches,
                    mappingContextHash = ToolboxServerMappingContext.signature(
                        activeSchedules,
                        rulesDictionary,
                        numericOverrides,
                        shiftTypeAnchors,
                        clock.zone,
                    ),
                ),
            )
            // Runs after the new server state is stored; the dictionary is fetched from its store
            // again rather than taken from the local.
            scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get(), clock)
            // Once the server reports the tracked shift as confirmed, drop its notification and stop ringing.
            val confirmedDate = initial.trackedRow?.date?.takeIf { date -> matches.any { it.shiftDate == date } }
            // For example, if the tracked row's date equals the shiftDate of any match, that
            // date's notification is cleared and ringing stops; with no tracked row, nothing
            // happens.
            if (confirmedDate != null) {
                statusBarNotifier.clear(confirmedDate)
                onStopActiveRing()
            }
            // The callback and refresh run before the final UI update, so serverPipelineRunning is
            // cleared last.
            onToolboxDataChanged()
            refresh()
            // A success clears serverPipelineError; CONFIRM resets statementAccepted to false,
            // while STATUS keeps the current value.
            _uiState.update { state ->
                state.copy(
                    serverPipelineRunning = false,
                    serverHistory = result.history,
                    serverEffectiveConfirmations = matches,
                    serverPipelineError = null,
                    statementAccepted = if (mode == ToolboxServerDialogMode.CONFIRM) false else state.statementAccepted,
                    serverConfirmationResult = if (mode == ToolboxServerDialogMode.CONFIRM) {
                        // The newest-listed history entry is taken as the confirmation result, or
                        // null if the history is empty.
                        result.history.firstOrNull()
                    } else {
                        null
                    },
                    serverConfirmationShiftDate = if (mode == ToolboxServerDialogMode.CONFIRM) {
                        // This is the first match's date, which need not equal the tracked row's
                        // date; it is null when nothing matched.
                        matches.firstOrNull()?.shiftDate
                    } else {
                        null
                    },
                )
            }
        }
        is ToolboxServerResult.Failure -> {
            // A failure leaves the server state store and the stored history untouched; the
            // message is appended as an error log line and also set as serverPipelineError.
            _uiState.update { state ->
                state.copy(
                    statementAccepted = if (mode == ToolboxServerDialogMode.CONFIRM) false else state.statementAccepted,
                    mechanicIdError = when (result.kind) {
                        // Only MECHANIC_ID_NOT_FOUND sets this field error; every other kind keeps
                        // the previous mechanicIdError.
                        ToolboxServerFailureKind.MECHANIC_ID_NOT_FOUND -> "Mechanic ID was not found by the server."
                        else -> state.mechanicIdError
                    },
                    pinError = when (result.kind) {
                        // Only INVALID_CREDENTIALS sets the PIN error; other kinds leave pinError
                        // as it was.
                        ToolboxServerFailureKind.INVALID_CREDENTIALS -> "Mechanic ID or PIN was rejected by the server."
                        else -> state.pinError
                    },
                    serverPipelineRunning = false,
                    serverPipelineLog = state.serverPipelineLog +
                        ToolboxPipelineLogLine(result.message, isError = true),
                    serverPipelineError = result.message,
                )
            }
        }
    }
}
