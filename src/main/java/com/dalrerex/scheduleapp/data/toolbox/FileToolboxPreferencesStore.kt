/*
 * Stores preferences as JSON, and get writes defaults back when the file is missing or cannot be
 * decoded, so the next read finds a file.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences

import java.io.File

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileToolboxPreferencesStore(
    private val file: File
) : ToolboxPreferencesStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ToolboxPreferences {
        val decoded = if (file.isFile) {
            runCatching { json.decodeFromString<ToolboxPreferences>(file.readText()) }.getOrNull()
        } else {
            null
        }
        if (decoded != null) return decoded

        // Writing the defaults also overwrites a corrupt file.
        val defaults = ToolboxPreferences()
        set(defaults)
        return defaults
    }

    override fun set(preferences: ToolboxPreferences) {
        // Creates missing parent directories before replacing the file's contents.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(preferences))
    }
}
