/*
 * Pairs a norm field's raw text and state string with an optional resolution.
 */
package com.dalrerex.scheduleapp.ui.compare

import com.dalrerex.scheduleapp.domain.revision.NormResolution

data class ReviewNormField(
    val state: String,
    val rawText: String,
    val resolution: NormResolution? = null
) {
    /**
     * Any state other than VALUE or BLANK counts as absent, including an unrecognised string.
     */
    val isAbsent: Boolean get() = state != "VALUE" && state != "BLANK"
    val isBlank: Boolean get() = state == "BLANK"
}
