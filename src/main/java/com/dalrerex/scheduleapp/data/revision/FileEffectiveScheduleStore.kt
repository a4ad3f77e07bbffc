package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The single source of truth for what the app displays: the merged, employee-specific
 * schedule view ([EffectiveSchedule]) per (revision, employee). The schedule screen, Will Travels,
 * CalAway, and widgets all read this store; they never re-parse revision data.
 *
 * Backed by a small **directory-of-files** store: `rootDir/{revisionId}/{employeeId}.json`, so
 * another employee's view is never loaded into current memory or included in an export.
 * A legacy single-file store at `rootDir.json` (the pre-directory layout) is migrated forward on
 * construction and then removed once its contents have been re-keyed.
 */
internal class FileEffectiveScheduleStore(
    private val rootDir: File,
) : EffectiveScheduleStore {
    /**
     * Unknown keys are ignored so a file carrying extra fields still decodes instead of being
     * treated as unreadable and returning null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    init {
        // Runs in the constructor so the migrated view is already on disk before the first get or
        // getAll. A write failure here propagates out of construction.
        migrateLegacyFileIfPresent()
    }

    /**
     * Returns only the requested employee's effective schedule for the requested revision.
     *
     * Promise: Schedule and widget readers use this method to load one active employee view.
     * Assumption: The revision and employee IDs are sanitized into filenames by this store.
     * Danger if broken: Users could see another employee's cached schedule or load unrelated data into memory.
     */
    override fun get(revisionId: String, employeeId: String): EffectiveSchedule? {
        // Both IDs pass through sanitize, so IDs that differ only in dropped characters map to the
        // same file.
        val file = scheduleFile(revisionId, employeeId)
        // A missing file and undecodable contents both yield null; callers cannot tell them apart.
        if (!file.isFile) return null
        return runCatching {
            json.decodeFromString<EffectiveSchedule>(file.readText())
        }.getOrNull()
    }

    /**
     * Reads all employee effective schedules in the store for bootstrapping in-memory state.
     *
     * Promise: Startup consolidation can inspect legacy-migrated schedules without a separate whole-store format.
     * Assumption: Per-employee JSON files in `rootDir` represent the current authoritative effective schedules.
     * Danger if broken: Consolidation could miss cached employee schedules and leave stale derived state.
     */
    override fun getAll(): List<EffectiveSchedule> {
        // listFiles returns null when rootDir does not exist, for example right after clearAll,
        // which gives an empty list. Plain files directly under rootDir are ignored.
        val revisionDirs = rootDir.listFiles { file -> file.isDirectory } ?: return emptyList()
        val result = mutableListOf<EffectiveSchedule>()
        for (revisionDir in revisionDirs) {
            val files = revisionDir.listFiles { file -> file.isFile && file.extension == "json" } ?: continue
            for (file in files) {
                // A corrupt file is skipped so one bad entry does not hide the others. Result
                // order follows listFiles and is not sorted.
                runCatching { json.decodeFromString<EffectiveSchedule>(file.readText()) }
                    .getOrNull()
                    ?.let(result::add)
            }
        }
        return result
    }

    /**
     * Stores the merged employee-specific view after reviewer overrides have already been applied.
     *
     * Promise: Readers never need to fetch [com.dalrerex.scheduleapp.domain.revision.EmployeeReviewOverlay] separately to display a schedule.
     * Assumption: The supplied schedule is fully merged before it arrives at this store.
     * Danger if broken: Readers might observe partially overridden data or mix base and overlay logic in multiple places.
     */
    override fun set(schedule: EffectiveSchedule) {
        val file = scheduleFile(schedule.revisionId, schedule.employeeId)
        // The revision directory may not exist yet for the first employee written under it.
        file.parentFile?.mkdirs()
        // Replaces any existing view stored under the same sanitized key.
        file.writeText(json.encodeToString(schedule))
    }

    /**
     * Deletes one employee's effective schedule file for a single revision.
     *
     * Promise: Active identity resets can prune stale cache entries for the removed identity during startup consolidation.
     * Assumption: Callers supply the IDs that identify the cached schedule file to remove.
     * Danger if broken: A previous employee's merged schedule could remain on disk after the active identity changes.
     */
    override fun clear(revisionId: String, employeeId: String) {
        val file = scheduleFile(revisionId, employeeId)
        // Deleting a missing file is a no-op.
        if (file.isFile) file.delete()
    }

    /**
     * Deletes every cached effective schedule in the app-owned file-backed store.
     *
     * Promise: Wiping app data will also remove schedule views that may contain personal identifiers.
     * Assumption: This store directory is not the only place that holds imported schedule data.
     * Danger if broken: Wipes could leave stale PII-bearing schedules on disk.
     */
    override fun clearAll() {
        // Removes rootDir itself; a later set recreates it through mkdirs. The legacy file sits
        // beside rootDir, not inside it, so it is not removed here.
        rootDir.deleteRecursively()
    }

    private fun scheduleFile(revisionId: String, employeeId: String): File =
        File(File(rootDir, sanitize(revisionId)), "${sanitize(employeeId)}.json")

    /**
     * Keeps letters, digits, '_' and '-' and drops everything else, for example "rev 7/b" becomes
     * "rev7b". This keeps path separators and ".." out of file names.
     */
    private fun sanitize(id: String): String = id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }

    /**
     * Migrates the pre-directory single-file store (`rootDir.json`) into the directory layout, then
     * removes the legacy file. The legacy file held exactly one employee's view, which is re-keyed
     * under its own revision/employee. An unreadable legacy file is left in place.
     */
    private fun migrateLegacyFileIfPresent() {
        // A rootDir without a parent has no legacy location beside it, so migration is skipped.
        val legacy = legacyFile() ?: return
        if (!legacy.isFile) return
        val existing = runCatching {
            json.decodeFromString<EffectiveSchedule>(legacy.readText())
        }.getOrNull()
        // The legacy file is deleted only after set returns, so a failed write leaves it in place
        // for the next construction.
        if (existing != null) {
            set(existing)
            legacy.delete()
        }
    }

    /**
     * Example: rootDir /data/effective gives /data/effective.json.
     */
    private fun legacyFile(): File? {
        val parent = rootDir.parentFile ?: return null
        return File(parent, "${rootDir.name}.json")
    }
}
