/*
 * Supplies the alarms screen with fixed composable lambdas for its settings icon, button labels,
 * dialog titles and on/off captions, so callers pass a stored value into a slot instead of writing
 * an inline lambda. Each lambda reads its text from string resources when it is composed, so the
 * text follows the current locale. Lambdas with a RowScope receiver match the content slot of
 * Material 3 buttons, while the plain ones fit title-style slots.
 */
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
 * Because this is an object, each lambda is created once, and every recomposition gets the same
 * instance.
 */
internal object AlarmsScreenLabels {
  /**
   * The resource-backed content description gives screen readers a name for this icon, which has
   * no visible text of its own.
   */
  internal val soundSettingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Settings,
      contentDescription = stringResource(id = R.string.alarms_sound_settings_content_description),
    )
  }

  internal val confirmStateLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_confirm_report_button))
  }

  /**
   * Shows the same text as confirmStateLabel, since both read alarms_confirm_report_button.
   */
  internal val confirmWithdrawnLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_confirm_report_button))
  }

  internal val stateReportOkLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_ok))
  }

  internal val stateReportTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_title))
  }

  /**
   * Shares its string with stateReportOkLabel, and withdrawalReportTitle below likewise shares the
   * resource used by stateReportTitle.
   */
  internal val withdrawalReportOkLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_ok))
  }

  internal val withdrawalReportTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_state_report_title))
  }

  internal val soundDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_close))
  }

  internal val soundDialogTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_title))
  }

  internal val soundDialogPickSystemLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_pick_system))
  }

  internal val soundDialogPickFileLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_pick_file))
  }

  internal val soundDialogResetLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_sound_dialog_reset))
  }

  internal val setButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_set_button))
  }

  internal val goToRulesLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_gap_go_to_rules))
  }

  /**
   * Passing labelMedium here and in setByScheduleLabel overrides the text style the enclosing
   * button would otherwise supply.
   */
  internal val disableAllLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_disable_all_button), style =
        MaterialTheme.typography.labelMedium)
  }

  internal val setByScheduleLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.alarms_set_by_schedule_button), style =
        MaterialTheme.typography.labelMedium)
  }

  /**
   * Draws nothing. It is for a slot that needs a value but should stay blank in the on state.
   */
  internal val emptyOnContent: @Composable () -> Unit = {}

  /**
   * Uses the labelSmall style, and offLabel below matches it.
   */
  internal val onLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_on_label), style =
        MaterialTheme.typography.labelSmall)
  }

  /**
   * Empty counterpart of emptyOnContent, for the off state.
   */
  internal val emptyOffContent: @Composable () -> Unit = {}

  internal val offLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.alarms_off_label), style =
        MaterialTheme.typography.labelSmall)
  }
}
