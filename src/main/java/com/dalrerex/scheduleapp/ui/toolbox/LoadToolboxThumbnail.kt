/*
 * Loads a photo as a Compose ImageBitmap by asking storage for a thumbnail with the argument 1600;
 * a missing bitmap or any thrown exception yields null.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPhotoStorage

internal suspend fun loadToolboxThumbnail(
  storage: ToolboxPhotoStorage,
  photoUri: String,
): ImageBitmap? = runCatching {
  storage.loadThumbnail(Uri.parse(photoUri), 1600)?.asImageBitmap()
}.getOrNull()
