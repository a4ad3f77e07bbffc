/*
 * Button captions for a feature gate: the dialog's enable and not-now choices and a placeholder's
 * turn-on action, all from string resources.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

val gateDialogEnableLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.gate_dialog_enable)) }

val gateDialogNotNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.gate_dialog_not_now)) }

/**
 * This caption uses the same RowScope button-content slot type as the dialog captions.
 */
val gatePlaceholderTurnOnLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.gate_placeholder_turn_on)) }
