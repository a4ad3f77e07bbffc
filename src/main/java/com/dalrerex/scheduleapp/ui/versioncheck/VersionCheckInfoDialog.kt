/*
 * Shows one dismissable dialog whose message comes from the VersionCheckResult, while
 * UpdateAvailable returns before anything is composed. The OK button and outside dismissal both
 * call onDismiss.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckResult

/** Dismissable info dialog for UpToDate, NetworkError, ServerError and UnknownError. */
@Composable
fun VersionCheckInfoDialog(
    result: VersionCheckResult,
    onDismiss: () -> Unit
) {
    // After this return the when below never sees UpdateAvailable, but it still lists that case to
    // stay exhaustive, so messageRes is a plain resource id.
    if (result is VersionCheckResult.UpdateAvailable) return

    val messageRes = when (result) {
        VersionCheckResult.UpToDate -> R.string.version_check_up_to_date_message
        VersionCheckResult.NetworkError -> R.string.version_check_network_error_message
        VersionCheckResult.ServerError -> R.string.version_check_server_error_message
        VersionCheckResult.UnknownError -> R.string.version_check_unknown_error_message
        is VersionCheckResult.UpdateAvailable -> return
    }

    // All four outcomes share the same title and button, and only the body text changes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_ok))
            }
        },
        title = {
            Text(stringResource(R.string.version_check_info_title))
        },
        text = {
            Text(stringResource(messageRes))
        }
    )
}
