package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EmployeeReviewOverlay
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores per-employee review overlays as one JSON file per employee per revision:
 * `rootDir/{revisionId}/{employeeId}.json`.
 */
internal class FileReviewOverlayStore(
    private val rootDir: File,
) : ReviewOverlayStore {
    /**
     * Unknown keys are ignored so an overlay with extra fields still decodes rather than reading
     * as absent.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns one employee's pending overlay for a candidate revision, if any.
     *
     * Promise: Promotion can load only the employee files touched by the revision diff.
     * Assumption: Overlay filenames are employee keys supplied by the caller.
     * Danger if broken: All employee overlays could enter memory for a tiny per-employee promotion.
     */
    override fun get(revisionId: String, employeeId: String): EmployeeReviewOverlay? {
        val file = overlayFile(revisionId, employeeId)
        if (!file.isFile) return null
        // Corrupt contents return null, exactly like a missing overlay.
        return runCatching { json.decodeFromString<EmployeeReviewOverlay>(file.readText()) }.getOrNull()
    }

    /**
     * Lists employee overlays pending review for one candidate revision without decoding overlay contents.
     *
     * Promise: Startup consolidation can rebuild pending markers without loading unrelated private overlays.
     * Assumption: Overlay files are stored under a directory named for the candidate revision.
     * Danger if broken: Private overlay bodies could be unnecessarily loaded.
     */
    override fun list(revisionId: String): List<String> {
        // Names come from the files, so they are sanitized keys, not the original IDs; an ID
        // containing dropped characters comes back without them. A missing revision directory
        // gives an empty list.
        val files = File(rootDir, sanitize(revisionId)).listFiles { file -> file.isFile && file.extension == "json" } ?: return emptyList()
        return files.map { file -> file.nameWithoutExtension }
    }

    /**
     * Saves one employee's reviewer overlay before it is applied to the effective-schedule cache.
     *
     * Promise: Overlay data for one employee can be pruned without affecting other employees.
     * Assumption: Callers save overlays only after the diff has marked the employee as affected.
     * Danger if broken: Merge results could omit overlay changes or couple unrelated employee overlays to the same file.
     */
    override fun save(overlay: EmployeeReviewOverlay) {
        val file = overlayFile(overlay.revisionId, overlay.employeeId)
        file.parentFile?.mkdirs()
        // Overwrites any overlay already saved for the same revision and employee keys.
        file.writeText(json.encodeToString(overlay))
    }

    /**
     * Prunes the stored overlay for every employee in one candidate revision.
     *
     * Promise: Promotion lifecycle can discard all overlays of a candidate revision at once.
     * Assumption: Callers have already saved any overlay that must remain visible.
     * Danger if broken: Promoted steps can resurface from a stale candidate overlay.
     */
    override fun clear(revisionId: String) {
        // Removes only this revision's directory and every overlay in it; other revisions are
        // untouched, and a missing directory is a no-op.
        File(rootDir, sanitize(revisionId)).deleteRecursively()
    }

    private fun overlayFile(revisionId: String, employeeId: String): File =
        File(File(rootDir, sanitize(revisionId)), "${sanitize(employeeId)}.json")

    /**
     * The same filter builds both the file names and the keys returned by list, so the two stay
     * consistent.
     */
    private fun sanitize(id: String): String = id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
}
