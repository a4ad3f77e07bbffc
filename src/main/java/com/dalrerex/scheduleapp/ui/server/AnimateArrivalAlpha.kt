/*
 * Suspends while a caller-owned alpha Animatable animates from its current value, returning when
 * it finishes.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/** Fades the arrival alpha to 1 over 350ms. */
internal suspend fun animateArrivalAlpha(arrivalAlpha: Animatable<Float, AnimationVector1D>) {
    // The easing slows toward the end, so the fade settles softly at full opacity.
    arrivalAlpha.animateTo(
        1f,
        animationSpec = tween(
            durationMillis = 350,
            easing = LinearOutSlowInEasing
        )
    )
}
