package com.dalrerex.scheduleapp.ui.server

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the arrival scale to 1.0 with a bouncy spring. */
internal suspend fun animateArrivalScale(arrivalScale: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.5 is below 1, so the scale overshoots 1.0 before settling.
    arrivalScale.animateTo(
        1f,
        animationSpec = spring(
            dampingRatio = 0.5f
        )
    )
}
