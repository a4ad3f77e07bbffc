/*
 * Compose slot lambdas giving a dual-month fallback dialog its title and one acknowledgement
 * caption from string resources.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

val dualMonthFallbackDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.dual_month_fallback_dialog_title)) }

/**
 * The RowScope receiver matches button content slots.
 */
val dualMonthFallbackDialogOkLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dual_month_fallback_dialog_ok)) }
