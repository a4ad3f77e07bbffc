/*
 * Copies a file into a user-chosen document URI on the IO dispatcher, then tells the view model
 * whether it worked.
 */
package com.dalrerex.scheduleapp.ui.server

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePdf(
    viewModel: ServerViewModel,
    context: Context,
    uri: Uri,
    source: File,
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A missing output stream is turned into an error, so it reports false just like any
            // IO failure.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("no output stream")
        }.isSuccess
    }
    viewModel.reportPdfSaved(ok)
}
