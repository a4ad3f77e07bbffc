/*
 * Persists network settings as JSON and clears the server-state file when the normalized origin of
 * requiredUrl changes. That file's default path is the same one the confirmed-check store reads. A
 * missing or undecodable settings file makes get write defaults, which runs the same origin check.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings

import java.io.File

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serverns sparade tillstånd hör till en viss origin. Pekas inställningarna mot en
 * annan server rensas det sparade servertillståndet.
 */
class FileToolboxNetworkSettingsStore(
    private val file: File,
    private val serverStateFile: File = File(file.parentFile, "toolbox_server_state.json")
) : ToolboxNetworkSettingsStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ToolboxNetworkSettings {
        val decoded = if (file.isFile) {
            runCatching { json.decodeFromString<ToolboxNetworkSettings>(file.readText()) }.getOrNull()
        } else null
        if (decoded != null) return decoded
        val default = ToolboxNetworkSettings()
        set(default)
        return default
    }

    override fun set(settings: ToolboxNetworkSettings) {
        val existing = if (file.isFile) {
            runCatching { json.decodeFromString<ToolboxNetworkSettings>(file.readText()) }.getOrNull()
        } else null
        // When no settings file can be decoded, the origin recorded in the server state is the
        // known one; a blank origin counts as unknown.
        val stateOrigin = FileToolboxServerStateStore(serverStateFile)
            .get()
            .serverOrigin
            .takeIf { it.isNotBlank() }
        val knownOrigin = existing?.let { normalizeToolboxServerOrigin(it.requiredUrl) } ?: stateOrigin
        // Both sides are normalized before comparing. With no known origin nothing is cleared.
        if (knownOrigin != null && knownOrigin != normalizeToolboxServerOrigin(settings.requiredUrl)) {
            FileToolboxServerStateStore(serverStateFile).clear()
        }
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(settings))
    }
}
