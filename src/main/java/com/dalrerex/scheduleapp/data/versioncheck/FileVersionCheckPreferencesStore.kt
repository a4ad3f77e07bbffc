package com.dalrerex.scheduleapp.data.versioncheck

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Stores [VersionCheckPreferences] as JSON in [file]. A missing or unreadable file is replaced by
 * the defaults.
 */
class FileVersionCheckPreferencesStore(private val file: File) : VersionCheckPreferencesStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): VersionCheckPreferences {
        if (file.isFile) {
            runCatching { json.decodeFromString(VersionCheckPreferences.serializer(), file.readText()) }
                .getOrNull()
                ?.let { return it }
        }
        return VersionCheckPreferences().also { set(it) }
    }

    override fun set(preferences: VersionCheckPreferences) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(VersionCheckPreferences.serializer(), preferences))
    }
}
