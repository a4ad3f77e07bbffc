/*
 * Persists alarm sets as one JSON file per revision and employee under a root directory, with both
 * ids turned into path segments by the shared alarmSetFile helper. Construction first moves a
 * single legacy sibling JSON file into this layout. Reads swallow parse failures, returning null
 * or skipping the file, so corrupt files never surface as exceptions. Writes create parent
 * directories on demand.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Stores generated [AlarmSet] snapshots as JSON files on disk.
 *
 * Files look like `<rootDir>/<revisionId>/<employeeId>.json`.
 */
class FileAlarmSetStore(private val rootDir: File) : AlarmSetStore {
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Runs before any get or set, so a migrated legacy set is visible to the first read. It
        // calls set, which uses json, so json must stay declared above this init block.
        migrateLegacyFileIfPresent()
    }

    override fun get(revisionId: String, employeeId: String): AlarmSet? {
        val file = alarmSetFile(revisionId, employeeId)
        if (!file.isFile) return null
        return runCatching { json.decodeFromString(AlarmSet.serializer(), file.readText()) }.getOrNull()
    }

    override fun getAll(): List<AlarmSet> {
        val sets = mutableListOf<AlarmSet>()
        // A missing root directory makes listFiles return null, which yields an empty list.
        val revisionDirs = rootDir.listFiles { dir -> dir.isDirectory } ?: return emptyList()
        for (dir in revisionDirs) {
            val files = dir.listFiles { child -> child.isFile && child.extension == "json" } ?: continue
            for (file in files) {
                val parsed = runCatching {
                    json.decodeFromString(AlarmSet.serializer(), file.readText())
                }.getOrNull()
                // Unreadable files are skipped silently, so the result can hold fewer sets than
                // there are files.
                if (parsed != null) sets += parsed
            }
        }
        return sets
    }

    override fun set(alarmSet: AlarmSet) {
        val file = alarmSetFile(alarmSet.revisionId, alarmSet.employeeId)
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(AlarmSet.serializer(), alarmSet))
    }

    override fun clear(revisionId: String, employeeId: String) {
        val file = alarmSetFile(revisionId, employeeId)
        if (file.isFile) file.delete()
    }

    override fun clearAll() {
        rootDir.deleteRecursively()
    }

    private fun alarmSetFile(revisionId: String, employeeId: String): File {
        // Ids that differ only in removed characters, such as "a/b" and "ab", map to the same
        // file.
        val revisionDir = File(rootDir, sanitize(revisionId))
        return File(revisionDir, "${sanitize(employeeId)}.json")
    }

    // Keeps only letters, digits, '_' and '-' so ids are safe as path segments.
    private fun sanitize(id: String): String =
        id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }

    // Moves a single `<rootDir>.json` file into the per-revision layout.
    private fun migrateLegacyFileIfPresent() {
        val legacy = legacyFile() ?: return
        if (!legacy.isFile) return
        runCatching { json.decodeFromString(AlarmSet.serializer(), legacy.readText()) }
            .getOrNull()
            ?.let { alarmSet ->
                set(alarmSet)
                // The legacy file is deleted only after a successful parse and write; an
                // unparsable legacy file is left in place.
                legacy.delete()
            }
    }

    private fun legacyFile(): File? {
        val parent = rootDir.parentFile ?: return null
        return File(parent, "${rootDir.name}.json")
    }
}
