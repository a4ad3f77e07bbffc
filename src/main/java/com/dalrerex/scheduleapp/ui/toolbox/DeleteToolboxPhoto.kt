/*
 * Deletes the photo named by a URI string; any exception from parsing or deleting is caught and
 * dropped, so callers get no failure signal.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.net.Uri
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPhotoStorage

internal suspend fun deleteToolboxPhoto(storage: ToolboxPhotoStorage, uriString: String) {
  runCatching { storage.deletePhoto(Uri.parse(uriString)) }
}
