/*
 * Supplies fixed text and icon contents for the server screen's buttons, dialog parts and
 * text-field labels and placeholders, each a top-level lambda built once and reused across
 * compositions. Every one wraps a single string resource that stringResource resolves when it
 * composes, so a locale or configuration change shows new text without recreating the lambdas.
 * Values typed RowScope.() -> Unit fit slots that give a RowScope receiver, such as Material3
 * button content. The plain () -> Unit values fit slots without one, such as a text field's label
 * or a dialog's title.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

// Composable lambda contents used by ServerScreen.kt.
internal val serverShareQrButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_share_qr_button))
}

internal val serverShareQrClose: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_share_qr_close))
}

internal val serverShareQrDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.server_share_qr_dialog_title))
}

/**
 * This content is an icon with no text beside it, so its description string is the only thing
 * accessibility services can announce for the copy action.
 */
internal val serverShareQrLinkCopy: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ContentCopy,
        contentDescription = stringResource(R.string.server_share_qr_link_copy),
    )
}

internal val manualEntryOpenButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.manual_entry_open_button))
}

internal val serverPairingBack: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_pairing_back))
}

internal val serverScanQr: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_scan_qr))
}

/**
 * This label and placeholder pair, like the two pairs after it, matches a text field's label and
 * placeholder slots, which take plain () -> Unit lambdas.
 */
internal val serverBaseUrlLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.server_base_url_label))
}

internal val serverBaseUrlPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.server_base_url_placeholder))
}

internal val serverPairingCodeLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.server_pairing_code_label))
}

internal val serverPairingCodePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.server_pairing_code_placeholder))
}

internal val serverDeviceLabelLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.server_device_label_label))
}

internal val serverDeviceLabelPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.server_device_label_placeholder))
}

internal val serverUnpair: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_unpair))
}

internal val serverCheckFiles: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_check_files))
}

/**
 * The confirm and cancel contents take a RowScope receiver so they can sit inside a button, while
 * the title and message below are plain lambdas.
 */
internal val serverUnpairConfirmButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_unpair_confirm_button))
}

internal val serverUnpairConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.server_unpair_confirm_title))
}

internal val serverUnpairConfirmMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.server_unpair_confirm_message))
}

internal val serverUnpairConfirmCancel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_unpair_confirm_cancel))
}

/**
 * Each revision action is text only, so the button's own text serves as its accessible label.
 */
internal val serverRevisionDownload: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_revision_download))
}

internal val serverRevisionContinueToMyPdfs: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_revision_continue_to_my_pdfs))
}

internal val serverRevisionSaveToDownloads: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_revision_save_to_downloads))
}

internal val serverRevisionRetry: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.server_revision_retry))
}
