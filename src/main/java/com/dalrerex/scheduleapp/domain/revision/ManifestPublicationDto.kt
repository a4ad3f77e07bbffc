/*
 * Carries a manifest's publication status and upload time as raw strings.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

/**
 * JSON without published_at still decodes, leaving it null.
 */
@Serializable
data class ManifestPublicationDto(
    val status: String,
    val uploaded_at: String,
    val published_at: String? = null
)
