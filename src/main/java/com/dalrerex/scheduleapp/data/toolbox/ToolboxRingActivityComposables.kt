/*
 * Holds the ring screen's button labels as composable lambdas that read string resources, and
 * exposes them through internal getters.
 */
package com.dalrerex.scheduleapp.data.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

// Knappetiketter för ringskärmen.
private val checkedLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.toolbox_ring_checked))
}

private val dismissLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.toolbox_ring_dismiss))
}

private val snoozeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.toolbox_ring_snooze_minutes))
}

/**
 * Each getter returns the same top-level lambda instance on every call.
 */
internal fun getCheckedLabel() = checkedLabel

internal fun getDismissLabel() = dismissLabel

internal fun getSnoozeLabel() = snoozeLabel
