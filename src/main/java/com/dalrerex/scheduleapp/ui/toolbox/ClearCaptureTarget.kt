/*
 * Removes one date's camera capture target on whatever dispatcher the caller is using.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxPhotoStorage

internal suspend fun clearCaptureTarget(photoStorage: ToolboxPhotoStorage, date: String) {
  photoStorage.deleteCameraCaptureTarget(date)
}
