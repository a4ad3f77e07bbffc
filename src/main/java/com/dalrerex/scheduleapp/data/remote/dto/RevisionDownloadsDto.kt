/*
 * Serializable record of three required strings keyed manifest, pdf and json.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionDownloadsDto(
    val manifest: String,
    val pdf: String,
    val json: String,
)
