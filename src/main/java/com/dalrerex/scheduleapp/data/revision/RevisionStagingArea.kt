package com.dalrerex.scheduleapp.data.revision

import java.io.File

/**
 * Comes from newStaging and should end in either commit after verification or discard.
 */
class RevisionStagingArea(
    /** Root staging directory for this revision. */
    val directory: File,
    /** Where the source PDF is written. */
    val pdfFile: File,
    /** Where the canonical revision JSON is written. */
    val jsonFile: File,
    /** Where the local metadata record is written. */
    val manifestFile: File,
)
