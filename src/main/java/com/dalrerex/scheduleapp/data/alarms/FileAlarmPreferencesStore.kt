package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.SeedAlarmPreferences
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Stores [AlarmPreferences] as a JSON blob in a file on disk. A missing or
 * unreadable file is replaced by the seed preferences.
 */
class FileAlarmPreferencesStore(
    private val file: File,
) : AlarmPreferencesStore {
    /**
     * Unknown keys are ignored, so files with extra fields still load instead of falling back to
     * the seed.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): AlarmPreferences {
        if (file.isFile) {
            runCatching { json.decodeFromString(AlarmPreferences.serializer(), file.readText()) }
                .getOrNull()
                ?.let { return it }
        }
        // Writes the seed back so later reads find a file. A corrupt file is overwritten here, so
        // its contents are lost.
        return SeedAlarmPreferences.build().also { set(it) }
    }

    override fun set(preferences: AlarmPreferences) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(AlarmPreferences.serializer(), preferences))
    }
}
