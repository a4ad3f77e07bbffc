package com.dalrerex.scheduleapp.data.revision

import kotlinx.serialization.Serializable

/** Local verification/manifest record for an installed revision. */
@Serializable
data class StoredRevision(
    val revisionId: String,
    val schedulePeriod: String?,
    val pdfFilename: String?,
    val pdfSha256: String?,
    val pdfSizeBytes: Long?,
    val jsonSha256: String,
    val jsonSizeBytes: Long,
    val pageCount: Int?,
    val verifiedAtEpochMs: Long,
)
