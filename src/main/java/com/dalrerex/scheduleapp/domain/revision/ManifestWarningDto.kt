/*
 * Holds one warning as a code plus message, serializable with kotlinx.serialization.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.Serializable

@Serializable
data class ManifestWarningDto(
    val code: String,
    val message: String,
)
