/*
 * Holds one serializable warning that pairs a code with its message text.
 */
package com.dalrerex.scheduleapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionWarningDto(
    val code: String,
    val message: String
)
