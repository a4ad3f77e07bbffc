/*
 * Holds one revision's listing data: month, filenames, page count and timestamps may be null, but
 * both sizes and the warning count never are.
 */
package com.dalrerex.scheduleapp.ui.server

data class RevisionRow(
    val revisionId: String,
    val month: String?,
    val pdfFilename: String?,
    val jsonFilename: String?,
    val pdfSizeBytes: Long,
    val jsonSizeBytes: Long,
    val pageCount: Int?,
    val publishedAt: String?,
    val expiresAt: String?,
    val warningCount: Int,
    val isLatest: Boolean,
)
