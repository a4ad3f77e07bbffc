package com.dalrerex.scheduleapp.domain.revision

/**
 * Result of verifying a revision: either [Verified] with its manifest, or
 * [Failed] with a [VerificationFailure].
 */
sealed interface VerificationOutcome {
    data class Verified(val manifest: RevisionManifestDto) : VerificationOutcome
    /**
     * A failure carries only its reason, with no manifest.
     */
    data class Failed(val reason: VerificationFailure) : VerificationOutcome
}
