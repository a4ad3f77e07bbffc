package com.dalrerex.scheduleapp.domain.revision

/**
 * Parse failures come back as Malformed rather than being thrown.
 */
sealed interface ManifestParseResult {
    data class Parsed(val manifest: RevisionManifestDto) : ManifestParseResult

    /** Manifest text was malformed or missing required fields. */
    data class Malformed(val reason: String) : ManifestParseResult
}
