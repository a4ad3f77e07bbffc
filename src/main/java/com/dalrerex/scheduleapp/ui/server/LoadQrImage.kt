/*
 * Fetches a QR image once and decodes it off the main thread. It then sets the dialog state to
 * either a Loaded bitmap or an Error holding one of the three messages the caller passed in.
 */
package com.dalrerex.scheduleapp.ui.server

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.dalrerex.scheduleapp.data.remote.QrImageClient
import com.dalrerex.scheduleapp.data.remote.QrImageFetchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadQrImage(
    qrErrorUnknown: String,
    qrErrorNetwork: String,
    qrErrorServer: String,
    qrDialogState: MutableState<QrDialogState?>,
) {
    val qrClient = QrImageClient()
    // The client is closed in finally, so it is released even if fetch throws. That exception
    // still propagates and leaves the dialog state unchanged.
    val result = try {
        qrClient.fetch()
    } finally {
        qrClient.close()
    }

    when (result) {
        is QrImageFetchResult.Success -> {
            // Decoding runs on the Default dispatcher. A null bitmap and a thrown decode error
            // both end as null, which maps to the unknown-error message.
            val bitmap = withContext(Dispatchers.Default) {
                runCatching { BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.size) }
                    .getOrNull()
            }
            qrDialogState.value =
                if (bitmap != null) {
                    QrDialogState.Loaded(bitmap.asImageBitmap())
                } else {
                    QrDialogState.Error(qrErrorUnknown)
                }
        }
        QrImageFetchResult.NetworkError ->
            qrDialogState.value = QrDialogState.Error(qrErrorNetwork)
        QrImageFetchResult.ServerError ->
            qrDialogState.value = QrDialogState.Error(qrErrorServer)
        QrImageFetchResult.UnknownError ->
            qrDialogState.value = QrDialogState.Error(qrErrorUnknown)
    }
}
