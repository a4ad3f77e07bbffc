/*
 * Copies legacy day, night and training anchors from an older preferences JSON file into the
 * anchor store, at most once, gated by the anchorMigrationChecked flag. migrateIfNeeded reads the
 * flag, tries recovery, stores any anchors it found, and then sets the flag even when nothing was
 * found. A missing or unreadable file is therefore never retried.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object ShiftAnchorMigration {
    private val json = Json { ignoreUnknownKeys = true }

    fun migrateIfNeeded(
        preferencesFile: File,
        preferencesStore: AlarmPreferencesStore,
        shiftTypeAnchorStore: ShiftTypeAnchorStore,
    ) {
        val prefs = preferencesStore.get()
        if (prefs.anchorMigrationChecked) return

        val migratedAnchors = recoverLegacyAnchors(preferencesFile)
        if (migratedAnchors != null) {
            shiftTypeAnchorStore.set(migratedAnchors)
        }

        preferencesStore.set(prefs.copy(anchorMigrationChecked = true))
    }

    private fun recoverLegacyAnchors(file: File): ShiftTypeAnchors? {
        if (!file.isFile) return null
        val raw = runCatching { file.readText() }.getOrNull() ?: return null
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
        val defaults = ShiftTypeAnchors()

        val day = root.legacyAnchor("dayAnchor")
        val night = root.legacyAnchor("nightAnchor")
        val training = root.legacyAnchor("trAnchor")
        // Each missing key falls back to its ShiftTypeAnchors default, and null leaves the store
        // untouched. For example, a file holding only nightAnchor yields that night value with the
        // default day and training.
        if (day == null && night == null && training == null) return null

        return ShiftTypeAnchors(
            day = day ?: defaults.day,
            night = night ?: defaults.night,
            training = training ?: defaults.training,
        )
    }

    private fun JsonObject.legacyAnchor(key: String): String? {
        // A non-primitive value such as an object makes jsonPrimitive throw, and runCatching turns
        // that into null.
        return runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }
}
