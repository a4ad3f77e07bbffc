/*
 * Copies a link to the clipboard as plain text, then confirms the copy with a short toast.
 */
package com.dalrerex.scheduleapp.ui.server

import android.content.ClipData
import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyShareLink(
    clipboard: Clipboard,
    url: String,
    context: Context,
    copiedMessage: String,
) {
    // The URL is used as both the clip label and its text.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(url, url)))
    Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
}
