/*
 * Holds the fixed gold colours and the theme wrapper. The wrapper picks Material 3's default dark
 * or light scheme from the system setting, with no custom colours in either.
 */
package com.dalrerex.scheduleapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Gold tones of the magic roster card. */
object MysticGoldPalette {
    val base = Color(0xFFC9A227)
    val accent = Color(0xFFFFE08A)
    val onBase = Color(0xFF2B1E00)
}

/**
 * The system setting is read during composition, so switching the system theme recomposes the
 * content with the other scheme.
 */
@Composable
fun ScheduleAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
