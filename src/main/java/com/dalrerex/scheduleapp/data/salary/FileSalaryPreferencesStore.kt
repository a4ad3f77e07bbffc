/*
 * Keeps salary preferences in one JSON file. get decodes the file; when the file is absent or
 * fails to decode, it writes default preferences over it and returns them. set simply overwrites
 * the file.
 */
package com.dalrerex.scheduleapp.data.salary

import com.dalrerex.scheduleapp.domain.salary.SalaryPreferences
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persists [SalaryPreferences] as JSON. If the file is missing or unreadable,
 * it is initialized with defaults.
 */
class FileSalaryPreferencesStore(
    private val file: File,
) : SalaryPreferencesStore {

    /**
     * Unknown keys in the file are skipped rather than failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): SalaryPreferences {
        val existing = if (file.isFile) {
            runCatching {
                json.decodeFromString(SalaryPreferences.serializer(), file.readText())
            }.getOrNull()
        } else {
            null
        }
        // Defaults are persisted at once, so the next get reads them back from disk.
        return existing ?: SalaryPreferences().also { persist(it) }
    }

    override fun set(preferences: SalaryPreferences) {
        persist(preferences)
    }

    private fun persist(preferences: SalaryPreferences) {
        // Creates missing parent directories so the first write does not fail.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(SalaryPreferences.serializer(), preferences))
    }
}
