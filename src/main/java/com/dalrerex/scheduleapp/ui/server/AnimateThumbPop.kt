package com.dalrerex.scheduleapp.ui.server

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/** Pops the thumb: snap to 1.0, grow to 1.4 in 120ms, settle back to 1.0 in 180ms. */
internal suspend fun animateThumbPop(thumbPop: Animatable<Float, AnimationVector1D>) {
    // Snapping to 1.0 restarts the pop from rest if an earlier pop was interrupted.
    thumbPop.snapTo(1f)
    thumbPop.animateTo(
        1.4f,
        animationSpec = tween(durationMillis = 120, easing = LinearOutSlowInEasing)
    )
    // The whole pop lasts 300ms: 120ms up plus 180ms down.
    thumbPop.animateTo(
        1f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing)
    )
}
