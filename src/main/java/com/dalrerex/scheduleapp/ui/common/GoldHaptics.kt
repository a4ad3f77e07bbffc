/*
 * Supplies composables with a remembered system vibrator and adds helpers that play a one-shot
 * pulse or a single-pass waveform. The helpers do nothing when the vibrator is null or the device
 * reports none.
 */
package com.dalrerex.scheduleapp.ui.common

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberVibrator(): Vibrator? {
    val context = LocalContext.current
    // The lookup reruns only when the context changes. From API 31 the vibrator comes from
    // VibratorManager; below that it comes from the older service.
    return remember(context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}

fun Vibrator?.tick(durationMs: Long, amplitude: Int) {
    if (this == null || !hasVibrator()) return
    // One-shot amplitude must be 1..255 or DEFAULT_AMPLITUDE (-1), which is passed on as it is.
    val oneShotAmplitude = if (amplitude == VibrationEffect.DEFAULT_AMPLITUDE) amplitude else amplitude.coerceIn(1, 255)
    vibrate(VibrationEffect.createOneShot(durationMs, oneShotAmplitude))
}

fun Vibrator?.waveform(timingsMs: LongArray, amplitudes: IntArray) {
    if (this == null || !hasVibrator()) return
    // Repeat index -1 plays the waveform once. Timings and amplitudes pair up by index.
    vibrate(VibrationEffect.createWaveform(timingsMs, amplitudes, -1))
}
