/*
 * Supplies the result object for a lifecycle resume/pause effect; it holds the effect scope, and
 * runPauseOrOnDisposeEffect takes no action on pause or dispose.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class ToolboxPauseOrDisposeEffectSecond(
  private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
  }
}
