package com.dalrerex.scheduleapp.data.rules

import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persists [NumericTimeOverrides] to a JSON file. If the file is missing or
 * unreadable, defaults are returned and the defaults are written.
 */
class FileNumericTimeOverridesStore(
    private val file: File,
) : NumericTimeOverridesStore {

    /**
     * Unknown JSON keys are ignored, so a file carrying extra fields still decodes instead of
     * being reset to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): NumericTimeOverrides {
        val existing = if (file.isFile) {
            // Any read or parse failure yields null, so a corrupt file is overwritten with
            // defaults below.
            runCatching { json.decodeFromString(NumericTimeOverrides.serializer(), file.readText()) }.getOrNull()
        } else {
            null
        }
        return existing ?: NumericTimeOverrides().also { persist(it) }
    }

    override fun set(overrides: NumericTimeOverrides) {
        persist(overrides)
    }

    private fun persist(overrides: NumericTimeOverrides) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(NumericTimeOverrides.serializer(), overrides))
    }
}
