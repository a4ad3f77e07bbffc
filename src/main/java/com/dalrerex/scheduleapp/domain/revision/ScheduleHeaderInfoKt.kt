package com.dalrerex.scheduleapp.domain.revision

/**
 * Example: "a_b_c" gives "b"; "a_b", "a_b_c_d" and "a__c" give null.
 */
fun pdfFilenameTag(filename: String?): String? {
    val parts = filename?.split("_") ?: return null
    if (parts.size != 3) return null
    return parts[1].takeIf { it.isNotBlank() }
}
