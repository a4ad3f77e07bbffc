/*
 * Copies the given photo into storage for one date on the IO dispatcher, then removes that date's
 * camera capture target, and only afterwards hands the stored URI to the view model.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.net.Uri
import com.dalrerex.scheduleapp.data.toolbox.ToolboxPhotoStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachPhotoToDate(
  date: String,
  viewModel: ToolboxViewModel,
  photoStorage: ToolboxPhotoStorage,
  unprocessedUri: Uri,
  previousPhotoUri: Uri?,
) {
  val processedUri = withContext(Dispatchers.IO) {
    photoStorage.storeProcessedPhoto(date, unprocessedUri, previousPhotoUri)
  }
  withContext(Dispatchers.IO) {
    photoStorage.deleteCameraCaptureTarget(date)
  }
  // A null result from storage leaves the view model untouched, but the capture target has already
  // been deleted.
  if (processedUri != null) {
    viewModel.onAttachPhoto(date, processedUri.toString())
  }
}
