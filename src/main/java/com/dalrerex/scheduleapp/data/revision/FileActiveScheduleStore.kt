package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * [ActiveScheduleStore] backed by a directory of JSON files.
 *
 *     root/                        (directory named by [rootDir])
 *         <revisionId>/
 *             <employeeId>.json    (serialized [ActiveSchedule])
 */
class FileActiveScheduleStore(
    private val rootDir: File,
) : ActiveScheduleStore {

    /**
     * Files carrying extra fields still decode instead of being treated as absent.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Runs at construction, so a legacy record is in the new layout before any get or getAll.
        migrateLegacyFileIfPresent()
    }

    override fun get(revisionId: String, employeeId: String): ActiveSchedule? {
        val file = scheduleFile(revisionId, employeeId)
        return if (file.isFile) readSchedule(file) else null
    }

    override fun getAll(): List<ActiveSchedule> {
        // Null when the root is missing, for example after clearAll, or unreadable.
        val revisionDirs = rootDir.listFiles { f -> f.isDirectory } ?: return emptyList()
        return buildList {
            for (dir in revisionDirs) {
                val files = dir.listFiles { f -> f.isFile && f.extension == "json" } ?: continue
                for (file in files) {
                    // Corrupt files are skipped, so the list can hold fewer entries than there are
                    // files.
                    readSchedule(file)?.let(::add)
                }
            }
        }
    }

    override fun set(schedule: ActiveSchedule) {
        val file = scheduleFile(schedule.revisionId, schedule.employeeId)
        // Creates the revision directory, and the root too after clearAll.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(schedule))
    }

    override fun clear(revisionId: String, employeeId: String) {
        val file = scheduleFile(revisionId, employeeId)
        if (file.isFile) file.delete()
    }

    override fun clearAll() {
        // Removes the root itself; the next set recreates it.
        rootDir.deleteRecursively()
    }

    /** Unreadable/corrupt files are treated as absent, never thrown. */
    private fun readSchedule(file: File): ActiveSchedule? =
        runCatching { json.decodeFromString<ActiveSchedule>(file.readText()) }.getOrNull()

    /**
     * Distinct ids can share a file after sanitizing: "a.b" and "ab" both become "ab.json".
     */
    private fun scheduleFile(revisionId: String, employeeId: String): File =
        File(File(rootDir, revisionId.sanitized()), "${employeeId.sanitized()}.json")

    /**
     * Ids become path segments, so keep only letters, digits, '_' and '-' to prevent
     * path traversal out of the store root.
     */
    private fun String.sanitized(): String = filter { it.isLetterOrDigit() || it == '_' || it == '-' }

    /**
     * Moves a single-record file beside [rootDir] (`root.json`) into the per-record
     * directory layout (`root/<revisionId>/<employeeId>.json`). The old file is
     * deleted only once it has been read and stored.
     */
    private fun migrateLegacyFileIfPresent() {
        // Null only when rootDir has no parent.
        val legacy = legacyFile() ?: return
        if (legacy.isFile) {
            // An unreadable legacy file is kept and retried at the next construction.
            readSchedule(legacy)?.let {
                set(it)
                // Reached only after set returned, so a failed write keeps the legacy file.
                legacy.delete()
            }
        }
    }

    /** The legacy file as a sibling of [rootDir], named after it with a `.json` suffix. */
    private fun legacyFile(): File? =
        rootDir.parentFile?.let { File(it, rootDir.name + ".json") }
}
