package com.dalrerex.scheduleapp.ui.compare

import android.net.Uri

import java.io.File

/**
 * Converts a [File] to a [Uri] using [Uri.fromFile].
 */
private object FileToUri : (File) -> Uri {
    /**
     * Builds a file-scheme Uri from the path alone; nothing is read.
     */
    override fun invoke(file: File): Uri = Uri.fromFile(file)
}
