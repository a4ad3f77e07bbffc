/*
 * Keeps shift type anchors in one JSON file; get returns the stored anchors or, when the file is
 * missing or unparsable, a default ShiftTypeAnchors that it immediately writes to the file.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import java.io.File
import kotlinx.serialization.json.Json

/** Stores [ShiftTypeAnchors] as a JSON blob in a file on disk. */
class FileShiftTypeAnchorStore(
    private val file: File,
) : ShiftTypeAnchorStore {
    /**
     * ignoreUnknownKeys lets files holding extra fields still decode instead of falling back to
     * defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ShiftTypeAnchors {
        return if (file.isFile)
            runCatching { json.decodeFromString(ShiftTypeAnchors.serializer(), file.readText()) }
                .getOrNull()
                ?: ShiftTypeAnchors().also { persist(it) }
        else
            ShiftTypeAnchors().also { persist(it) }
    }

    override fun set(anchors: ShiftTypeAnchors) {
        persist(anchors)
    }

    private fun persist(anchors: ShiftTypeAnchors) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ShiftTypeAnchors.serializer(), anchors))
    }
}
