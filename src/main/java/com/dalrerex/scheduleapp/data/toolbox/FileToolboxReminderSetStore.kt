/*
 * Stores at most one reminder set as JSON in a single file. set overwrites the whole file, get
 * decodes it back, and clear deletes it, so any later get returns null.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminderSet
import java.io.File
import kotlinx.serialization.json.Json

/**
 * File-backed [ToolboxReminderSetStore]. A missing or unreadable file reads as no reminder set.
 */
class FileToolboxReminderSetStore(
    private val file: File,
) : ToolboxReminderSetStore {

    /**
     * Extra keys in the stored JSON are skipped instead of making the decode fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ToolboxReminderSet? =
        if (!file.isFile) null
        else runCatching { json.decodeFromString(ToolboxReminderSet.serializer(), file.readText()) }.getOrNull()

    override fun set(reminderSet: ToolboxReminderSet) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ToolboxReminderSet.serializer(), reminderSet))
    }

    override fun clear() {
        if (file.isFile) file.delete()
    }
}
