/*
 * Success carries the raw image bytes, and the three objects distinguish failure kinds for
 * callers.
 */
package com.dalrerex.scheduleapp.data.remote

sealed interface QrImageFetchResult {
    class Success(val bytes: ByteArray) : QrImageFetchResult
    data object ServerError : QrImageFetchResult
    data object NetworkError : QrImageFetchResult
    data object UnknownError : QrImageFetchResult
}
