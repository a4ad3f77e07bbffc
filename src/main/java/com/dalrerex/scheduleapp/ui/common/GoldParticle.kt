/*
 * Holds one particle's position, velocity and age. The particle is alive until its age reaches its
 * life, and its alpha falls linearly to zero.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.ui.graphics.Color

class GoldParticle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val lifeSeconds: Float,
    val radius: Float,
    val color: Color
) {
    var ageSeconds = 0f

    val isAlive: Boolean get() = ageSeconds < lifeSeconds

    val alphaFraction: Float get() = (1f - ageSeconds / lifeSeconds).coerceIn(0f, 1f)
}
