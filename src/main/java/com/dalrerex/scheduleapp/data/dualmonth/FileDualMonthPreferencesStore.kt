/*
 * Keeps dual-month preferences as JSON in one file. Reading falls back to defaults and writes them
 * back when the file is absent or fails to parse.
 */
package com.dalrerex.scheduleapp.data.dualmonth

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthPreferences
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileDualMonthPreferencesStore(private val file: File) : DualMonthPreferencesStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): DualMonthPreferences {
        val loaded = if (!file.isFile) null else {
            runCatching { json.decodeFromString<DualMonthPreferences>(file.readText()) }.getOrNull()
        }

        if (loaded != null) return loaded

        // A corrupt file is overwritten here with defaults, so its old content is lost.
        val defaults = DualMonthPreferences()
        set(defaults)
        return defaults
    }

    override fun set(preferences: DualMonthPreferences) {
        // Missing parent directories are created first. Write errors propagate to the caller.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(preferences))
    }
}
