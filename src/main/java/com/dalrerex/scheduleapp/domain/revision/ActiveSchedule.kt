/*
 * Defines a serializable revision record with hashes, employee, period and activation details,
 * plus a generator of manual revision ids.
 */
package com.dalrerex.scheduleapp.domain.revision

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ActiveSchedule(
    val revisionId: String,
    val pdfSha256: String?,
    val jsonSha256: String,
    val employeeId: String,
    val employeeDisplayName: String,
    val period: String,
    val activatedAtEpochMs: Long,
    val activationSource: ActivationSource,
)

/**
 * Each call prefixes a fresh random UUID, so ids are distinct.
 */
internal fun newManualRevisionId(): String = "manual-${UUID.randomUUID()}"
