/*
 * Wraps a norm field's state string with checks for blank and absent.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import com.dalrerex.scheduleapp.domain.revision.NormResolution

data class ViewNormField(
    val state: String,
    val rawText: String,
    val resolution: NormResolution? = null
) {
    /**
     * Any state other than VALUE or BLANK counts as absent.
     */
    fun isAbsent(): Boolean = state !in setOf("VALUE", "BLANK")

    fun isBlank(): Boolean = state == "BLANK"
}
