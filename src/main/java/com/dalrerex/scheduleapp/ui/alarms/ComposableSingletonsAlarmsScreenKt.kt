@file:Suppress("unused")

package com.dalrerex.scheduleapp.ui.alarms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

/**
 * Each value is a stateless composable held as one shared instance, so every use passes the same
 * object and Compose can treat that parameter as unchanged across recompositions. Text comes from
 * stringResource at composition time, so it follows the current locale and configuration.
 */
internal object ComposableSingletonsAlarmsScreenKt {
  /**
   * The content description is what accessibility services announce for the settings icon.
   */
  internal val lambda_798053039: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Settings,
      contentDescription = stringResource(id = R.string.alarms_sound_settings_content_description),
    )
  }

  /**
   * Same text as the next value but a separate instance; either one shows identical output.
   */
  internal val lambda_10259279: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_confirm_report_button))
  }

  internal val lambda_1995857951: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_confirm_report_button))
  }

  internal val lambda_732081803: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_ok))
  }

  internal val lambda_277210359: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_title))
  }

  internal val lambda_1793172799: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_ok))
  }

  internal val lambda_103050669: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_title))
  }

  internal val lambda_1567053159: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_close))
  }

  internal val lambda_867405051: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_title))
  }

  internal val lambda_2043584188: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_pick_system))
  }

  internal val lambda_1861375963: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_pick_file))
  }

  internal val lambda_981809007: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_reset))
  }

  internal val lambda_742340116: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_set_button))
  }

  internal val lambda_2057096019: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_gap_go_to_rules))
  }

  /**
   * Both bulk-action labels use labelMedium so the two buttons keep matching text size.
   */
  internal val lambda_1454288651: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_disable_all_button), style =
        MaterialTheme.typography.labelMedium)
  }

  internal val lambda_2111007742: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_set_by_schedule_button), style =
        MaterialTheme.typography.labelMedium)
  }

  /**
   * Draws nothing, unlike the on label that follows.
   */
  internal val lambda_476951545: @Composable () -> Unit = {}

  /**
   * The on and off labels share labelSmall so switching state does not change text size.
   */
  internal val lambda_1496195783: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_on_label), style =
        MaterialTheme.typography.labelSmall)
  }

  internal val lambda_1697885982: @Composable () -> Unit = {}

  internal val lambda_1456716752: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_off_label), style =
        MaterialTheme.typography.labelSmall)
  }
}
