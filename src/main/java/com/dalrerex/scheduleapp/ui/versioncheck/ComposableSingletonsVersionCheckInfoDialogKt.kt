/*
 * Stores the version check info dialog's title and OK label as composable lambdas, each rendering
 * one string resource, built once and shared as object fields.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

internal object `ComposableSingletons$VersionCheckInfoDialogKt` {
  internal val dialogTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.version_check_info_dialog_title))
  }

  /**
   * Typed for a button's RowScope content slot.
   */
  internal val okButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.version_check_info_dialog_ok))
  }
}
