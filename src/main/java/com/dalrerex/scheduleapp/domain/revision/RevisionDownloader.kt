package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.PairedServer
import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.dto.RevisionDto
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.RevisionStagingArea
import com.dalrerex.scheduleapp.data.revision.StoredRevision
import kotlin.coroutines.cancellation.CancellationException

/**
 * Downloads, integrity-checks and stores a published revision from the server.
 *
 * All bytes go through ScheduleApiClient and land in a staging area. Only a fully verified
 * revision is committed device-local; any failure discards the staging area so no partial
 * revision is committed.
 */
object RevisionDownloader {

    suspend fun download(
        apiClient: ScheduleApiClient,
        server: PairedServer,
        dto: RevisionDto,
        revisionStore: LocalRevisionStore,
        /** Called only after a revision has been stored as locally available. */
        onStored: suspend () -> Unit = {},
    ): RevisionDownloadOutcome {
        // This exact revision is already stored locally: return it without staging or downloading.
        revisionStore.get(dto.revision_id)?.let { existing ->
            onStored()
            return RevisionDownloadOutcome.Stored(existing)
        }
        val staging = revisionStore.newStaging(dto.revision_id)
        return try {
            // Bytes go to the staging area first; the manifest file is written only after both
            // the PDF and the JSON have been downloaded.
            val manifestText = when (
                val fetched = apiClient.downloadText(
                    server.baseUrl, server.accessToken, dto.downloads.manifest,
                )
            ) {
                is ApiOutcome.Success -> fetched.value
                else ->
                    return failAndDiscard(revisionStore, staging, RevisionDownloadOutcome.ApiFailed(fetched))
            }

            val pdf = when (
                val fetched = apiClient.downloadToFile(
                    server.baseUrl, server.accessToken, dto.downloads.pdf, staging.pdfFile,
                )
            ) {
                is ApiOutcome.Success -> fetched.value
                else ->
                    return failAndDiscard(revisionStore, staging, RevisionDownloadOutcome.ApiFailed(fetched))
            }

            val json = when (
                val fetched = apiClient.downloadToFile(
                    server.baseUrl, server.accessToken, dto.downloads.json, staging.jsonFile,
                )
            ) {
                is ApiOutcome.Success -> fetched.value
                else ->
                    return failAndDiscard(revisionStore, staging, RevisionDownloadOutcome.ApiFailed(fetched))
            }

            // This runs only after both files arrived. It happens before parsing, so a malformed
            // manifest is briefly written and then removed with the rest of staging.
            staging.manifestFile.writeText(manifestText)

            val manifest = when (val parsed = ManifestParser.parse(manifestText)) {
                is ManifestParseResult.Parsed -> parsed.manifest
                is ManifestParseResult.Malformed -> {
                    revisionStore.discard(staging)
                    return RevisionDownloadOutcome.ManifestMalformed
                }
            }

            // The size and hash of the downloaded PDF and JSON are checked against the manifest,
            // and the manifest against the revision id the API announced.
            when (
                val verdict = RevisionVerifier.verify(
                    requestedRevisionId = dto.revision_id,
                    manifest = manifest,
                    downloadedPdf = DownloadedArtifact(pdf.sha256, pdf.sizeBytes),
                    downloadedJson = DownloadedArtifact(json.sha256, json.sizeBytes),
                )
            ) {
                is VerificationOutcome.Verified -> Unit
                is VerificationOutcome.Failed ->
                    return failAndDiscard(
                        revisionStore, staging,
                        RevisionDownloadOutcome.VerificationFailed(verdict.reason),
                    )
            }

            // Commit happens only after Verified. If commit throws, the catch below discards
            // staging and onStored is not called.
            val stored = revisionStore.commit(staging, manifest.toStoredRevision())
            onStored()
            RevisionDownloadOutcome.Stored(stored)
        } catch (cancelled: CancellationException) {
            // Cancellation also discards staging, then propagates instead of reading as a failure.
            revisionStore.discard(staging)
            throw cancelled
        } catch (_: Throwable) {
            failAndDiscard(revisionStore, staging, RevisionDownloadOutcome.NetworkException)
        }
    }

    /**
     * The generic return keeps the caller's specific outcome type.
     */
    private fun <T : RevisionDownloadOutcome> failAndDiscard(
        revisionStore: LocalRevisionStore,
        staging: RevisionStagingArea,
        outcome: T,
    ): T {
        revisionStore.discard(staging)
        return outcome
    }

    /**
     * Stored fields come from the verified manifest, not from the API listing. verifiedAtEpochMs
     * is the wall-clock time when the revision is built.
     */
    private fun RevisionManifestDto.toStoredRevision() = StoredRevision(
        revisionId = revision_id,
        schedulePeriod = schedule_period,
        pdfFilename = source_pdf.original_filename,
        pdfSha256 = source_pdf.sha256,
        pdfSizeBytes = source_pdf.size_bytes,
        jsonSha256 = prepared_json.sha256,
        jsonSizeBytes = prepared_json.size_bytes,
        pageCount = page_count,
        verifiedAtEpochMs = System.currentTimeMillis(),
    )
}
