/*
 * Stores the update progress dialog's title and button labels as composable lambdas, each showing
 * one string resource in a Text; as object fields they are built once and shared.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

internal object `ComposableSingletons$UpdateProgressDialogKt` {
  internal val dialogTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.update_progress_dialog_title))
  }

  /**
   * The RowScope receiver fits a Material 3 button's content slot.
   */
  internal val closeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.update_progress_close))
  }

  internal val startUpdateButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.update_progress_start_update))
  }
}
