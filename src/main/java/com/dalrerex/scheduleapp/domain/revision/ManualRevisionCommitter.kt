/*
 * Turns manual schedule input into a committed revision. The schedule is built, wrapped in
 * PreparedScheduleDto, encoded to JSON and hashed with SHA-256. The JSON is written to staging
 * before the store commits it. The same hash then goes into the review overlay, so overlay and
 * stored JSON share one fingerprint.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.StoredRevision
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Builds a manual [com.dalrerex.scheduleapp.data.revision.StoredRevision]
 * and saves its review overlay.
 */
object ManualRevisionCommitter {
    private val json =
        Json {
            // Defaults are written out, so every field appears in the JSON and therefore in the
            // hash.
            encodeDefaults = true
        }

    fun commit(
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        input: ManualScheduleBuilder.Input,
        nowEpochMs: Long = System.currentTimeMillis(),
        revisionId: String = newManualRevisionId(),
    ): StoredRevision {
        val schedule = ManualScheduleBuilder.buildSchedule(input)
        val prepared = PreparedScheduleDto(schedule)
        val jsonText = json.encodeToString(PreparedScheduleDto.serializer(), prepared)
        val jsonBytes = jsonText.toByteArray(Charsets.UTF_8)
        // The hash covers the exact UTF-8 bytes written to staging, and the size is the byte count
        // rather than the character count.
        val hash = sha256Hex(jsonBytes)

        // The JSON goes into staging first; commit then records it with null PDF filename, hash,
        // size and page count.
        val staging = revisionStore.newStaging(revisionId)
        staging.jsonFile.writeText(jsonText)
        val revision = revisionStore.commit(
            staging,
            StoredRevision(
                revisionId = revisionId,
                schedulePeriod = input.period,
                pdfFilename = null,
                pdfSha256 = null,
                pdfSizeBytes = null,
                jsonSha256 = hash,
                jsonSizeBytes = jsonBytes.size.toLong(),
                pageCount = null,
                verifiedAtEpochMs = nowEpochMs,
            ),
        )
        // Saved only after commit returns, using the committed revision's id.
        overlayStore.save(
            ManualScheduleBuilder.buildOverlay(
                revisionId = revision.revisionId,
                jsonSha256 = hash,
                schedule = schedule,
            ),
        )
        return revision
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
