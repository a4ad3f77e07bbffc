package com.dalrerex.scheduleapp.ui.compare

import java.io.File

/**
 * Reads the source schedule JSON file as UTF-8 text, or null if it can't be read.
 */
private class ReadJsonText(
    private val jsonFile: File,
) {
    /**
     * Any read failure, including a missing file, yields null instead of throwing.
     */
    operator fun invoke(): String? = runCatching { jsonFile.readText() }.getOrNull()
}
