/*
 * Ready-made Compose slot lambdas for the battery permission dialog, drawing its title, message
 * and two button captions from string resources.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

val batteryDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.permission_battery_dialog_title)) }

val batteryDialogMessage: @Composable () -> Unit = { Text(stringResource(R.string.permission_battery_dialog_message)) }

/**
 * The RowScope receiver lets these captions fill Button or TextButton content slots directly.
 */
val batteryDialogAllowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.permission_battery_dialog_allow)) }

val batteryDialogNotNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.permission_battery_dialog_not_now)) }
