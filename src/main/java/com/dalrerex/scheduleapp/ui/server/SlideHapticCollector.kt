/*
 * Converts slide offsets into haptics: rising ticks as progress enters new deciles, then one
 * waveform when progress crosses 85%. Both Ref holders are caller-owned state that persists across
 * emissions.
 */
package com.dalrerex.scheduleapp.ui.server

import android.os.Vibrator
import androidx.compose.runtime.MutableFloatState
import com.dalrerex.scheduleapp.ui.common.tick
import com.dalrerex.scheduleapp.ui.common.waveform
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.FlowCollector

/** Ticks once per new decile of slide progress and fires a waveform once the 0.85 threshold is reached. */
internal class SlideHapticCollector(
    private val maxOffsetPxState: MutableFloatState,
    private val lastDecile: Ref.IntRef,
    private val vibrator: Vibrator,
    private val thresholdFired: Ref.BooleanRef
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (value.isNaN()) return
        val max = maxOffsetPxState.floatValue
        // Skips when the track is 1px or shorter, which avoids division by zero.
        if (max <= 1f) return
        val ratio = (value / max).coerceIn(0f, 1f)
        val decile = (ratio * 10f).roundToInt().coerceIn(0, 10)
        if (decile > lastDecile.element && ratio < 0.85f) {
            // For example, an offset of 270 out of 600 gives ratio 0.45, decile 5 and amplitude
            // 140; below 0.85 the decile peaks at 8, giving amplitude 194.
            val amp = (50 + decile * 18).coerceAtMost(220)
            vibrator.tick(durationMs = 12L, amplitude = amp)
        }
        // Also updated on backward moves, so advancing again ticks again.
        lastDecile.element = decile
        if (ratio >= 0.85f) {
            if (!thresholdFired.element) {
                thresholdFired.element = true
                vibrator.waveform(
                    timings = longArrayOf(0L, 12L, 18L, 30L),
                    amplitudes = intArrayOf(0, 140, 200, 255)
                )
            }
        } else {
            // Dropping below 0.85 re-arms the waveform.
            thresholdFired.element = false
        }
    }
}
