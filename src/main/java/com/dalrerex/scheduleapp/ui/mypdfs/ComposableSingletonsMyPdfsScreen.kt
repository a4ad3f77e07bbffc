/*
 * Holds prebuilt composable lambdas for the My PDFs screen. Each one shows a single localized
 * string from R.string as a Text. They are vals of a Kotlin object, so each lambda is created
 * once, on first access to the object, and the same instance is reused on every recomposition. No
 * text is captured. stringResource runs each time a lambda is composed, so the label follows the
 * current resources. Most take a RowScope receiver; the title lambdas take none.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

/**
 * Members hold no mutable state and capture nothing, so reading one only triggers the object's
 * one-time initialisation.
 */
internal object `ComposableSingletons$MyPdfsScreenKt` {
  /**
   * The edit label is declared again further down as a separate lambda, so changing this one
   * affects only the slots that read this member.
   */
  internal val `lambda$-1775418064`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_edit))
      }

  /**
   * The view label is repeated twice more below as independent instances.
   */
  internal val `lambda$916276281`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_view))
      }

  /**
   * The reset-matching label also appears in two later lambdas with identical bodies.
   */
  internal val `lambda$-484656464`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_reset_matching))
      }

  /**
   * The delete label recurs three more times below; each copy must be edited separately to keep
   * them consistent.
   */
  internal val `lambda$1062119573`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_delete))
      }

  /**
   * This uses a different resource from the plain confirm label further down, so the two can
   * diverge in wording.
   */
  internal val `lambda$-1101787497`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_confirm_another_or_review))
      }

  internal val `lambda$-1738942450`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_activate))
      }

  internal val `lambda$524860185`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_edit))
      }

  internal val `lambda$-2139536038`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_view))
      }

  internal val `lambda$1524279377`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_reset_matching))
      }

  internal val `lambda$-1488028994`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_delete))
      }

  /**
   * This is the plain confirm label, distinct from the confirm-another-or-review text above.
   */
  internal val `lambda$-985559077`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_confirm))
      }

  internal val `lambda$-1903355811`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_view))
      }

  internal val `lambda$329806868`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_reset_matching))
      }

  internal val `lambda$908573013`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_delete))
      }

  internal val `lambda$1976284668`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_action_delete))
      }

  /**
   * This is the confirm label of the delete dialog, kept apart from the delete action labels so
   * the two can be worded differently.
   */
  internal val `lambda$1279638422`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_delete_dialog_confirm))
      }

  internal val `lambda$-125553256`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_delete_dialog_cancel))
      }

  /**
   * There is no RowScope receiver here, so this fits slots typed () -> Unit and cannot be swapped
   * with the receiver-taking lambdas.
   */
  internal val `lambda$-858631395`:
      @Composable
      () -> Unit =
      {
          Text(stringResource(R.string.my_pdfs_delete_dialog_title))
      }

  /**
   * This is the confirm label for the drop-next dialog, paired with the cancel label that follows.
   */
  internal val `lambda$-1801904879`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_drop_next_dialog_confirm))
      }

  internal val `lambda$-1711844589`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_drop_next_dialog_cancel))
      }

  internal val `lambda$2117319368`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_person_switch_dialog_confirm))
      }

  internal val `lambda$2136860490`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_person_switch_dialog_cancel))
      }

  /**
   * Like the other title lambdas, this takes no receiver.
   */
  internal val `lambda$793568015`:
      @Composable
      () -> Unit =
      {
          Text(stringResource(R.string.my_pdfs_person_switch_dialog_title))
      }

  internal val `lambda$-1690048675`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_past_month_dialog_confirm))
      }

  internal val `lambda$1197192671`:
      @Composable
      (RowScope.() -> Unit) =
      {
          Text(stringResource(R.string.my_pdfs_past_month_dialog_cancel))
      }

  /**
   * This is the past-month title, the last plain () -> Unit lambda in the object.
   */
  internal val `lambda$87115428`:
      @Composable
      () -> Unit =
      {
          Text(stringResource(R.string.my_pdfs_past_month_dialog_title))
      }
}
