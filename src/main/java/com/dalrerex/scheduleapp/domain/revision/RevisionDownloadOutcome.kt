package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.revision.StoredRevision

/**
 * Result of downloading a revision.
 *
 * Successful outcomes carry the [StoredRevision]; failure outcomes carry
 * the API outcome or verification reason where one applies.
 */
sealed interface RevisionDownloadOutcome {
    data class Stored(val stored: StoredRevision) : RevisionDownloadOutcome
    /**
     * Star projection: only the failed outcome matters, not its payload type.
     */
    data class ApiFailed(val outcome: ApiOutcome<*>) : RevisionDownloadOutcome
    data object ManifestMalformed : RevisionDownloadOutcome
    data class VerificationFailed(val reason: VerificationFailure) : RevisionDownloadOutcome
    /**
     * Carries no cause, only that the request failed in transport.
     */
    data object NetworkException : RevisionDownloadOutcome
}
