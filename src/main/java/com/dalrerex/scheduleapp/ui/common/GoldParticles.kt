/*
 * Draws a ParticleField on a Canvas and advances it from a per-frame loop. Each frame passes the
 * elapsed time to the caller's callback, steps the field, and then stores the frame time in state
 * that the canvas reads, so each draw shows the field as just stepped.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

@Composable
fun rememberParticleField(capacity: Int): ParticleField =
    remember { ParticleField(capacity) }

@Composable
fun GoldParticleCanvas(
    field: ParticleField,
    modifier: Modifier = Modifier,
    gravity: Float = 0f,
    onFrame: (Float) -> Unit = {}
) {
    val frameTick = remember { mutableLongStateOf(0L) }
    // The running loop reads the latest gravity and callback, not those it was launched with.
    val currentGravity by rememberUpdatedState(gravity)
    val currentOnFrame by rememberUpdatedState(onFrame)
    // Passing a different field cancels this loop and starts a new one with a fresh timer.
    LaunchedEffect(field) {
        var lastNanos = -1L
        while (true) {
            // The first frame gets dt 0. Later gaps are clamped to 0.05 s, so a 200 ms stall
            // advances the particles by only 50 ms.
            withFrameNanos { frameTimeNanos ->
                val dt = if (lastNanos < 0L) 0f
                else ((frameTimeNanos - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
                lastNanos = frameTimeNanos
                // The callback runs before stepping, so particles it spawns are aged and moved in
                // the same frame.
                currentOnFrame(dt)
                field.step(dt, currentGravity)
                frameTick.longValue = frameTimeNanos
            }
        }
    }
    Canvas(modifier = modifier) {
        // Reading the frame state makes the canvas redraw on every frame.
        frameTick.longValue
        drawParticles(field)
    }
}

private fun DrawScope.drawParticles(field: ParticleField) {
    field.particles.forEach { particle ->
        drawCircle(
            color = particle.color.copy(alpha = particle.color.alpha * particle.alphaFraction),
            radius = particle.radius,
            center = Offset(particle.x, particle.y)
        )
    }
}
