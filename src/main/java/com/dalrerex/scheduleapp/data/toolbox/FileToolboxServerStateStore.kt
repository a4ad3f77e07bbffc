/*
 * Stores one server state as JSON in a single file, and get always returns a value. When the file
 * is absent or fails to decode, get builds a fresh default instead. clear deletes the file, so
 * later reads return that default.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState
import java.io.File
import kotlinx.serialization.json.Json

/** File-backed [ToolboxServerStateStore]. A missing or unreadable file reads as the default state. */
class FileToolboxServerStateStore(private val file: File) : ToolboxServerStateStore {

    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ToolboxServerState =
        if (!file.isFile) ToolboxServerState()
        else runCatching { json.decodeFromString(ToolboxServerState.serializer(), file.readText()) }
            .getOrNull()
            ?: ToolboxServerState()

    override fun set(state: ToolboxServerState) {
        // Creates any missing parent directories so the write does not fail when the folder does
        // not exist yet.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ToolboxServerState.serializer(), state))
    }

    override fun clear() {
        if (file.isFile) file.delete()
    }
}
