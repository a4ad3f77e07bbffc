/*
 * Immutable value holding display name, MIME type and byte size, each nullable.
 */
package com.dalrerex.scheduleapp.domain.model

data class PdfDocumentMetadata(
    val displayName: String?,
    val mimeType: String?,
    val sizeBytes: Long?
)
