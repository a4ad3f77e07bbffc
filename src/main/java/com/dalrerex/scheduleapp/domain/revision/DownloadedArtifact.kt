package com.dalrerex.scheduleapp.domain.revision

/** SHA-256 hash and size in bytes of a downloaded artifact. */
data class DownloadedArtifact(val sha256: String, val sizeBytes: Long)
