/*
 * Builds revisions through the same store classes and directory names the screens use, so data a
 * test seeds is what the UI under test finds. A PDF revision is written to staging and committed
 * with hashes and sizes computed from the bytes read; it has no overlay, so it still needs
 * confirming. A manual revision goes through ManualRevisionCommitter, which writes both the
 * revision and its overlay.
 */
package com.dalrerex.scheduleapp.revisions

import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.StoredRevision
import com.dalrerex.scheduleapp.domain.revision.ManualRevisionCommitter
import com.dalrerex.scheduleapp.domain.revision.ManualScheduleBuilder
import java.io.File
import java.security.MessageDigest
import java.time.YearMonth

/** Stored revisions made for a test run under a files directory, with the store names the app uses. */
internal object RevisionFixtures {
    /** The roster the schedule-server stand-in publishes: one PDF page, four employees, December 2026. */
    val stubRevisionDir = File("stubs/scheduleserver/revisions/2026-12-a")

    /**
     * A new store object on each call, over the same directory, so callers may freely mix
     * instances.
     */
    fun revisionStore(filesDir: File) = FileRevisionStore(File(filesDir, "revision_store"))
    fun overlayStore(filesDir: File) = FileReviewOverlayStore(File(filesDir, "review_overlay"))

    /** Stores the stand-in's PDF and prepared JSON as a verified revision, as a download would. */
    fun storePdfRevision(filesDir: File, revisionId: String = "2026-12-a"): StoredRevision {
        // Both files must be written into staging before commit.
        val store = revisionStore(filesDir)
        val pdf = File(stubRevisionDir, "schedule-2026-12.pdf").readBytes()
        val json = File(stubRevisionDir, "prepared.json").readBytes()
        val staging = store.newStaging(revisionId)
        staging.pdfFile.writeBytes(pdf)
        staging.jsonFile.writeBytes(json)
        // The stored time is the wall clock, so two revisions stored in the same millisecond tie.
        return store.commit(
            staging,
            StoredRevision(revisionId, "2026-12", "Roster_Ward7_2026-12.pdf", sha256(pdf), pdf.size.toLong(),
                sha256(json), json.size.toLong(), 1, System.currentTimeMillis()),
        )
    }

    /** Commits a manual month with every day set to [value], fully confirmed like a saved manual entry. */
    fun storeManualRevision(
        filesDir: File,
        period: YearMonth,
        employeeId: String,
        name: String,
        value: String = "D",
    ): StoredRevision = ManualRevisionCommitter.commit(
        revisionStore(filesDir),
        overlayStore(filesDir),
        ManualScheduleBuilder.Input(
            period = period.toString(),
            employeeId = employeeId,
            employeeDisplayName = name,
            normRawValue = "160",
            dayValues = (1..period.lengthOfMonth()).associate { period.atDay(it) to value },
        ),
    )

    /**
     * Lowercase hex, two digits per byte: 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
