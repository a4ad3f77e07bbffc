/*
 * Models the QR dialog as one of four states; only Loaded holds an image and only Error a message.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.compose.ui.graphics.ImageBitmap

/** State of the QR dialog. */
sealed interface QrDialogState {
    data object Hidden : QrDialogState

    data object Loading : QrDialogState

    data class Loaded(val image: ImageBitmap) : QrDialogState

    data class Error(val message: String) : QrDialogState
}
