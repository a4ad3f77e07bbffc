/*
 * Holds one revision's manifest as a serializable data class; schedule_period is the only field
 * that may be omitted, and it defaults to null.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class RevisionManifestDto(
    val manifest_schema: ManifestSchemaIdDto,
    val revision_id: String,
    val source_pdf: ManifestPdfDto,
    val prepared_json: ManifestJsonDto,
    val schedule_period: String? = null,
    val page_count: Int,
    val contract: ManifestContractDto,
    val validation: ManifestValidationDto,
    val publication: ManifestPublicationDto,
    val retention: ManifestRetentionDto,
)
