/*
 * Runs a squash-and-stretch press effect on two caller-owned Animatables, suspending through four
 * sequential tweens for roughly 480ms in total.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/** Quick press bounce: scaleX 0.94→1.05→1.0, scaleY 0.85→1.05→1.0,
 *  each step a 120ms tween run one after another. */
internal suspend fun animatePressBounce(
    pressScale: Animatable<Float, AnimationVector1D>,
    pressScaleY: Animatable<Float, AnimationVector1D>
) {
    // Snapping first restarts the bounce from the squashed pose, even if an earlier bounce left
    // the values mid-flight.
    pressScale.snapTo(0.94f)
    pressScaleY.snapTo(0.85f)
    pressScale.animateTo(
        1.05f,
        animationSpec = tween(durationMillis = 120, easing = LinearOutSlowInEasing)
    )
    // Each animateTo suspends until it is done, so Y holds at 0.85 while X grows; the two axes
    // move in turn, not together.
    pressScaleY.animateTo(
        1.05f,
        animationSpec = tween(durationMillis = 120, easing = LinearOutSlowInEasing)
    )
    pressScale.animateTo(
        1f,
        animationSpec = tween(durationMillis = 120, easing = FastOutSlowInEasing)
    )
    pressScaleY.animateTo(
        1f,
        animationSpec = tween(durationMillis = 120, easing = FastOutSlowInEasing)
    )
}
