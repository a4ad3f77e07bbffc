/*
 * Serializable validation result with a status and error count; accepted warnings default to an
 * empty list when the field is missing.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestValidationDto(
    val status: String,
    val error_count: Int,
    val accepted_warnings: List<ManifestWarningDto> = emptyList()
)
