/*
 * verify runs its checks in a fixed order and returns at the first failure, so a candidate with
 * several problems reports only the earliest one.
 */
package com.dalrerex.scheduleapp.domain.revision

/**
 * Pure verification of a candidate revision. The manifest must be published, schema/contract compatible,
 * internally valid, and every downloaded artifact's sha256 + byte size must match the
 * manifest. Any failure rejects the candidate.
 */
object RevisionVerifier {
    fun verify(
        requestedRevisionId: String,
        manifest: RevisionManifestDto,
        downloadedPdf: DownloadedArtifact,
        downloadedJson: DownloadedArtifact,
    ): VerificationOutcome {
        // Schema support is checked first, so an unsupported schema is reported even if the
        // revision id also differs.
        if (!ContractCompatibility.isManifestSchemaSupported(manifest.manifest_schema)) {
            return fail(VerificationFailure.MANIFEST_SCHEMA_UNSUPPORTED)
        }
        if (manifest.revision_id != requestedRevisionId) {
            return fail(VerificationFailure.REVISION_ID_MISMATCH)
        }
        // A "published" status is not enough on its own: a null, empty or whitespace-only
        // published_at also rejects the candidate.
        if (manifest.publication.status != "published" || manifest.publication.published_at.isNullOrBlank()) {
            return fail(VerificationFailure.NOT_PUBLISHED)
        }
        // Any nonzero error_count rejects, even with status VALID; the status match is
        // case-sensitive.
        if (manifest.validation.error_count != 0 ||
            (manifest.validation.status != "VALID" && manifest.validation.status != "VALID_WITH_WARNINGS")
        ) {
            return fail(VerificationFailure.VALIDATION_NOT_CLEAN)
        }
        if (!ContractCompatibility.isPreparedDataSchemaSupported(manifest.contract)) {
            return fail(VerificationFailure.CONTRACT_INCOMPATIBLE)
        }
        // Hex digests compare ignoring case, so "AB12…" matches "ab12…"; the size checks below
        // need exact equality.
        if (!downloadedPdf.sha256.equals(manifest.source_pdf.sha256, ignoreCase = true)) {
            return fail(VerificationFailure.PDF_HASH_MISMATCH)
        }
        if (downloadedPdf.sizeBytes != manifest.source_pdf.size_bytes) {
            return fail(VerificationFailure.PDF_SIZE_MISMATCH)
        }
        if (!downloadedJson.sha256.equals(manifest.prepared_json.sha256, ignoreCase = true)) {
            return fail(VerificationFailure.JSON_HASH_MISMATCH)
        }
        if (downloadedJson.sizeBytes != manifest.prepared_json.size_bytes) {
            return fail(VerificationFailure.JSON_SIZE_MISMATCH)
        }
        // Reached only after all nine checks pass.
        return VerificationOutcome.Verified(manifest)
    }

    private fun fail(reason: VerificationFailure): VerificationOutcome.Failed =
        VerificationOutcome.Failed(reason)
}
