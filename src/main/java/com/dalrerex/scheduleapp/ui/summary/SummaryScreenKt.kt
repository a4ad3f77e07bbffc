package com.dalrerex.scheduleapp.ui.summary

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyToClipboard(
    clipboard: Clipboard,
    label: String,
    text: String,
) {
    // The label names the clip; only text becomes its plain-text content.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, text)))
}
