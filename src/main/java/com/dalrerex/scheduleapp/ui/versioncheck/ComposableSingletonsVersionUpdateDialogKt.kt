/*
 * Stores the version update dialog's title, download-now and later labels, plus two empty lambdas,
 * as composable fields built once and shared; the label lambdas take their text from resources, so
 * it follows the device locale.
 */
package com.dalrerex.scheduleapp.ui.versioncheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

internal object `ComposableSingletons$VersionUpdateDialogKt` {
  // Placeholder content that renders nothing
  internal val emptyContentSecond: @Composable () -> Unit = @Composable {
  }

  /**
   * Typed with a RowScope receiver, like the later label, so both fit button content slots.
   */
  internal val downloadNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.version_check_download_now))
  }

  internal val dialogTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.version_check_dialog_title))
  }

  internal val laterButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.version_check_later))
  }

  // Placeholder content that renders nothing
  internal val emptyContentFirst: @Composable () -> Unit = @Composable {
  }
}
