/*
 * Holds the label lambdas for the alarm ring screen's buttons; each renders one localized Text
 * inside the button's RowScope.
 */
package com.dalrerex.scheduleapp.data.alarms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

/** Shared button contents for the alarm ring screen. */
internal object AlarmRingButtonContents {
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alarm_ring_dismiss))
    }

    /**
     * Shows the snooze string resource as it is; no minutes value is formatted into it here.
     */
    internal val snoozeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alarm_ring_snooze_minutes))
    }
}
