package com.dalrerex.scheduleapp.data.remote

/** SHA-256 and size of a downloaded file. */
data class DownloadResult(val sha256: String, val sizeBytes: Long)
