package com.dalrerex.scheduleapp.data.revision

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Stores verified schedule revisions under [rootDir]:
 *
 *     {rootDir}/revisions/{revisionId}/metadata.json
 *                                     /source.pdf
 *                                     /prepared.json
 *                                     /manifest.json
 *     {rootDir}/staging/...
 */
internal class FileRevisionStore(
    private val rootDir: File,
) : LocalRevisionStore {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Revisions and staging share rootDir, which keeps the commit move within one filesystem where
     * an atomic rename is possible.
     */
    private val revisionsDir = File(rootDir, "revisions")
    private val stagingDir = File(rootDir, "staging")

    /**
     * Reports whether committed revision metadata exists for the requested opaque identifier.
     *
     * Promise: Importers can cheaply reject duplicate imports before creating staging files.
     * Assumption: The supplied identifier matches the metadata ID previously persisted by [commit].
     * Danger if broken: Duplicate imports can overwrite schedules or produce duplicate pending work.
     */
    override fun isStored(revisionId: String): Boolean =
        metadataFile(revisionId).isFile

    /**
     * Reads one committed revision metadata manifest back from app-owned storage.
     *
     * Promise: Revision lookups return parseable trusted metadata or `null` for missing or corrupt records.
     * Assumption: Callers pass the revision identifier used, after sanitizing, as the on-disk key.
     * Danger if broken: Schedule rendering and import deduplication could surface stale or invalid trust metadata.
     */
    override fun get(revisionId: String): StoredRevision? {
        val file = metadataFile(revisionId)
        if (!file.isFile) return null
        return runCatching {
            json.decodeFromString<StoredRevision>(file.readText())
        }.getOrNull()
    }

    /**
     * Enumerates committed local revisions and returns them newest-verification-first for selection UIs.
     *
     * Promise: Pickers can display deterministic revision inventory without knowing the internal directory layout.
     * Assumption: Only successfully committed revision directories should be considered selectable.
     * Danger if broken: The revision picker could omit installed schedules or surface incomplete records.
     */
    override fun list(): List<StoredRevision> =
        (revisionsDir.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { get(it.name) }
            .sortedByDescending { it.verifiedAtEpochMs }

    override fun pdfFile(revisionId: String): File? {
        // Returns a file only once it has been committed; staged copies under stagingDir are never
        // returned.
        val file = File(File(revisionsDir, sanitize(revisionId)), PDF_NAME)
        return file.takeIf { it.isFile }
    }

    override fun jsonFile(revisionId: String): File? {
        val file = File(File(revisionsDir, sanitize(revisionId)), JSON_NAME)
        return file.takeIf { it.isFile }
    }

    /**
     * Creates an isolated staging directory for a revision import attempt.
     *
     * Promise: New or updated schedule files can be written without touching the committed revision readers use.
     * Assumption: Callers invoke [commit] only after all required files are complete and verified.
     * Danger if broken: An interrupted import could mutate the active schedule directory directly and leave readers mixed old and new files.
     */
    override fun newStaging(revisionId: String): RevisionStagingArea {
        stagingDir.mkdirs()
        // The random suffix lets two imports of the same revision stage side by side without
        // sharing files; only one of them is committed.
        val dir = File(stagingDir, "${sanitize(revisionId)}-${UUID.randomUUID()}").apply { mkdirs() }
        return RevisionStagingArea(
            directory = dir,
            pdfFile = File(dir, PDF_NAME),
            jsonFile = File(dir, JSON_NAME),
            manifestFile = File(dir, MANIFEST_NAME),
        )
    }

    /**
     * Publishes a fully staged revision directory after writing its committed metadata manifest.
     *
     * Promise: Importers never expose a half-populated committed revision directory to other app surfaces.
     * Assumption: The caller stages a unique revision identifier and already completed manifest verification.
     * Danger if broken: Readers could open metadata that points at missing PDF/JSON files, or a second import could clobber the winning commit.
     */
    override fun commit(staging: RevisionStagingArea, metadata: StoredRevision): StoredRevision {
        // A revision that is already committed wins: this staging is discarded and the stored
        // metadata is returned, falling back to the caller's metadata if the stored copy cannot be
        // read. Callers should use the returned value.
        if (isStored(metadata.revisionId)) {
            discard(staging)
            return get(metadata.revisionId) ?: metadata
        }
        // Metadata is written inside staging before the move, so the committed directory already
        // contains metadata.json, which isStored and get depend on, as soon as it appears.
        val metadataFile = File(staging.directory, METADATA_NAME)
        metadataFile.writeText(json.encodeToString(StoredRevision.serializer(), metadata))
        revisionsDir.mkdirs()
        val target = File(revisionsDir, sanitize(metadata.revisionId))
        try {
            // No REPLACE_EXISTING is passed, so the fallback move fails if the target directory
            // already exists.
            Files.move(
                staging.directory.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            // Atomic move failed; fall back to a non-atomic move.
            Files.move(staging.directory.toPath(), target.toPath())
        }
        // Returns the caller's metadata exactly as it was written to disk.
        return metadata
    }

    override fun discard(staging: RevisionStagingArea) {
        // Recursive delete; calling it again, or after a commit has moved the directory away, does
        // nothing.
        staging.directory.deleteRecursively()
    }

    override fun delete(revisionId: String) {
        File(revisionsDir, sanitize(revisionId)).deleteRecursively()
    }

    private fun metadataFile(revisionId: String): File =
        File(File(revisionsDir, sanitize(revisionId)), METADATA_NAME)

    /**
     * Example: "rev 7/b" becomes "rev7b"; IDs differing only in dropped characters share one
     * directory.
     */
    private fun sanitize(revisionId: String): String =
        revisionId.filter { it.isLetterOrDigit() || it == '_' || it == '-' }

    private companion object {
        /**
         * These names are the on-disk layout; renaming any of them stops existing revisions from
         * being found.
         */
        const val PDF_NAME = "source.pdf"
        const val JSON_NAME = "prepared.json"
        const val MANIFEST_NAME = "manifest.json"
        const val METADATA_NAME = "metadata.json"
    }
}
