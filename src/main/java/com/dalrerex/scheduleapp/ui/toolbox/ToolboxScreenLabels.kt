/*
 * Holds the toolbox screen's fixed text and icon slot content as top-level composable lambdas,
 * each rendering one string resource through Text or one Material icon whose content description
 * comes from a resource. Lambdas with a RowScope receiver go into button content slots, and the
 * ones without a receiver go into title, label and icon slots. Callers pass them by reference
 * instead of building them at the call site. Several slots render the same resource, so editing
 * one string can change several places on screen at once.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

/**
 * Each slot is a top-level val so it is built once and the same lambda instance is passed on every
 * recomposition, which lets Compose skip the slot when nothing else changed. Turning these into
 * inline lambdas at the call site would give that up. The text is resolved through stringResource
 * during composition, so it follows the current locale and configuration.
 */
internal val ServerMechanicIdText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_mechanic_id))
}

/**
 * It has no receiver, so it fits a title or label slot rather than a button's content slot.
 */
internal val ServerPinText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_pin))
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these can only be
 * passed where a RowScope content lambda is expected. The versions without a receiver fit title,
 * label and icon slots.
 */
internal val ServerRewriteLocalText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_rewrite_local))
}

internal val ServerCloseText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_close))
}

/**
 * The content description is what screen readers announce for this icon, so it has to stay a real
 * string.
 */
internal val SoundSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = stringResource(R.string.toolbox_sound_settings_content_description)
    )
}

internal val ConfirmReportOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_confirm_report_button))
}

/**
 * This renders the same string as ConfirmReportOutlinedButtonText, so changing that resource
 * changes both.
 */
internal val ConfirmReportOutlinedButtonTextAlt: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_confirm_report_button))
}

/**
 * Each Network button label below reads its own resource, and none of them shares text with
 * another slot in this file.
 */
internal val NetworkNotConfiguredButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_network_not_configured_button))
}

internal val NetworkDisconnectButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_network_disconnect_button))
}

internal val NetworkNotNowButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_network_not_now_button))
}

internal val NetworkOpenPageButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_network_open_page_button))
}

internal val NetworkSwitchButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_network_switch_button))
}

/**
 * The server confirm and status labels use resources separate from the report confirm label, so
 * server and report buttons can be worded differently.
 */
internal val ServerConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_confirm_button))
}

internal val ServerStatusButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_server_status_button))
}

/**
 * This is the only slot that reads toolbox_row_check_button.
 */
internal val RowCheckButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_check_button))
}

/**
 * It renders the same resource as ConfirmedAddPhotoTextButtonText, so one string edit changes both
 * the outlined and the text-button label.
 */
internal val ConfirmedAddPhotoOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_confirmed_add_photo))
}

/**
 * LogRowDeleteIcon reuses this content description resource, so both delete icons announce the
 * same words to screen readers.
 */
internal val RowDeleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.toolbox_row_delete_cd)
    )
}

/**
 * Editing toolbox_state_report_title also retitles the withdrawal report slot.
 */
internal val StateReportTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_state_report_title))
}

/**
 * StateReportOkText and StateReportOkButtonText both read toolbox_state_report_ok, so either one
 * can go into any RowScope slot with the same result.
 */
internal val StateReportOkText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_state_report_ok))
}

internal val StateReportOkButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_state_report_ok))
}

/**
 * This renders the same string as StateReportTitleText.
 */
internal val WithdrawalReportTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_state_report_title))
}

/**
 * This is the sound dialog's title slot, and each of the dialog's buttons below has its own
 * resource.
 */
internal val SoundDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_sound_dialog_title))
}

/**
 * The button style in the name is only a naming convention, because the lambda works in any
 * RowScope content slot.
 */
internal val SoundDialogPickSystemOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_sound_dialog_pick_system))
}

internal val SoundDialogPickFileOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_sound_dialog_pick_file))
}

internal val SoundDialogResetTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_sound_dialog_reset))
}

internal val SoundDialogCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_sound_dialog_close))
}

/**
 * The log delete dialog reuses this dialog's confirm and cancel strings, but its title has its own
 * resource.
 */
internal val RowDeleteDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_delete_dialog_title))
}

internal val RowDeleteDialogConfirmTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_delete_dialog_confirm))
}

internal val RowDeleteDialogCancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_delete_dialog_cancel))
}

/**
 * The edit shift time dialog's title, done and cancel strings are all separate resources, so none
 * of them is shared with the row delete dialog.
 */
internal val EditShiftTimeDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_edit_shift_time_dialog_title))
}

internal val EditShiftTimeDialogDoneTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_edit_shift_time_dialog_done))
}

internal val EditShiftTimeDialogCancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_edit_shift_time_dialog_cancel))
}

/**
 * Emits nothing, for slots that need a composable but should stay blank.
 */
internal val EmptyContent: @Composable () -> Unit = {
}

/**
 * It has no receiver, so it can fill a text field's label slot.
 */
internal val CleanupCustomDaysLabelText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_cleanup_custom_days_label))
}

/**
 * It shows the same text as ConfirmedAddPhotoOutlinedButtonText, for use in a text-style button.
 */
internal val ConfirmedAddPhotoTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_confirmed_add_photo))
}

/**
 * This draws the same icon and description as RowDeleteIcon.
 */
internal val LogRowDeleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.toolbox_row_delete_cd)
    )
}

/**
 * This renders the same string as RowDeleteDialogConfirmTextButtonText.
 */
internal val LogDeleteDialogConfirmTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_delete_dialog_confirm))
}

/**
 * It reads toolbox_row_delete_dialog_cancel, so the log and row delete dialogs share their cancel
 * label.
 */
internal val LogDeleteDialogCancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_row_delete_dialog_cancel))
}

internal val LogDeleteDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_log_delete_dialog_title))
}

/**
 * It is a label slot with no receiver, like CleanupCustomDaysLabelText.
 */
internal val LeadTimeLabelText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.toolbox_lead_time_label))
}

/**
 * It reads toolbox_edit_shift_time_button, which is a different resource from the edit dialog's
 * title, so the button and that title can be worded differently.
 */
internal val EditShiftTimeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.toolbox_edit_shift_time_button))
}

/**
 * It reads alarms_set_button, the only resource here without the toolbox_ prefix, so editing that
 * string affects every other place that reads it.
 */
internal val AlarmsSetButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.alarms_set_button))
}

/**
 * This label is a literal, not a string resource, so it shows the same text in every locale.
 */
internal val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}
