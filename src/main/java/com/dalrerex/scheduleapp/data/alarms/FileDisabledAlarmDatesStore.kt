/*
 * Reads and writes disabled alarm dates as one JSON file, falling back to an empty
 * DisabledAlarmDates when the file is missing or fails to parse.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.DisabledAlarmDates
import java.io.File
import kotlinx.serialization.json.Json

/** Stores [DisabledAlarmDates] as a JSON blob in a file on disk. */
class FileDisabledAlarmDatesStore(
    private val file: File,
) : DisabledAlarmDatesStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): DisabledAlarmDates {
        // The fallback is not written back, so a missing or corrupt file stays as it is until set
        // is called.
        if (!file.isFile) return DisabledAlarmDates()
        return runCatching {
            json.decodeFromString(DisabledAlarmDates.serializer(), file.readText())
        }.getOrNull() ?: DisabledAlarmDates()
    }

    override fun set(disabled: DisabledAlarmDates) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(DisabledAlarmDates.serializer(), disabled))
    }
}
