/*
 * Caches composable lambdas for the view-revision screen as object vals. Each is built once and
 * reused. Each one resolves its R.string label through stringResource at composition time and
 * shows it as a Text.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

internal object `ComposableSingletons$ViewRevisionScreenKt` {
  internal val `lambda$-523635753`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.view_revision_back))
      }

  /**
   * This label lambda takes no receiver, unlike the others here.
   */
  internal val `lambda$1400962537`:
      @Composable
      () -> Unit =
      {
          Text(stringResource(R.string.view_revision_search_label))
      }

  internal val `lambda$-646957666`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.view_revision_select))
      }

  /**
   * This and the next lambda show the same change-employee string but are separate instances.
   */
  internal val `lambda$-274505833`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.view_revision_change_employee))
      }

  internal val `lambda$-938038623`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.view_revision_change_employee))
      }
}
