package com.dalrerex.scheduleapp.domain.revision

/**
 * Closed set of reasons a revision can fail verification.
 */
enum class VerificationFailure {
    MANIFEST_MALFORMED,
    MANIFEST_SCHEMA_UNSUPPORTED,
    REVISION_ID_MISMATCH,
    NOT_PUBLISHED,
    VALIDATION_NOT_CLEAN,
    CONTRACT_INCOMPATIBLE,
    PDF_HASH_MISMATCH,
    /**
     * The PDF and the JSON each have separate hash and size failures.
     */
    PDF_SIZE_MISMATCH,
    JSON_HASH_MISMATCH,
    JSON_SIZE_MISMATCH,
}
