/*
 * Renders update progress from an UpdateDownloadUiState as one text line per step, followed by an
 * error-colored failure message when the state is failed. The update button appears only once
 * readyToInstall is true, while cancel and outside dismissal both call onDismiss. stepLine turns
 * each step's key into a label and its status into a suffix, so the dialog does no text formatting
 * itself.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.versioncheck.UpdateDownloadUiState
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStep
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStepKey
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStepStatus

@Composable
fun UpdateProgressDialog(
    state: UpdateDownloadUiState,
    onStartUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (state.readyToInstall) {
                Button(onClick = onStartUpdate) {
                    Text(stringResource(R.string.update_dialog_update_button))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.update_progress_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Steps appear in list order, and only the DOWNLOADING step gets the percentage,
                // so any other in-progress step shows a bare ellipsis.
                state.steps.forEach { step ->
                    val percent = if (step.key == UpdateStepKey.DOWNLOADING) {
                        state.downloadPercent
                    } else {
                        null
                    }
                    Text(stepLine(step, percent))
                }
                if (state.failed) {
                    Text(
                        text = stringResource(R.string.update_progress_failed_message),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}

@Composable
private fun stepLine(step: UpdateStep, percent: Int?): String {
    // The when is exhaustive over the key enum, so a new key will not compile until it gets a
    // label here.
    val label = when (step.key) {
        UpdateStepKey.CONNECTING ->
            stringResource(R.string.update_progress_step_connecting)
        UpdateStepKey.LOCATING_FILE ->
            stringResource(R.string.update_progress_step_locating)
        UpdateStepKey.DOWNLOADING ->
            stringResource(R.string.update_progress_step_downloading)
    }
    // For example, DOWNLOADING in IN_PROGRESS with percent 42 gives "label... 42%", a null percent
    // gives "label...", and PENDING gives only the label, with no ellipsis.
    return when (step.status) {
        UpdateStepStatus.PENDING -> label
        UpdateStepStatus.IN_PROGRESS ->
            if (percent != null) "$label... $percent%" else "$label..."
        UpdateStepStatus.OK ->
            "$label... ${stringResource(R.string.update_progress_status_ok)}"
        UpdateStepStatus.FAILED ->
            "$label... ${stringResource(R.string.update_progress_status_failed)}"
    }
}
