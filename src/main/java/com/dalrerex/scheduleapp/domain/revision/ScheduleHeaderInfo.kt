package com.dalrerex.scheduleapp.domain.revision

/**
 * Pure-domain view of the schedule header: the source month heading and the
 * prepared-source `updated` field.
 *
 * Plain data, no Android types, so it is directly JVM-unit-testable.
 */
data class ScheduleHeaderInfo(
    /** Month heading text; the prepared-source `source_month_text`, or "" when absent. */
    val sourceMonthText: String,
    /** The prepared-source `updated` field's raw_text, or null when no VALUE. */
    val updatedRawText: String?,
    /**
     * Middle token of a PDF filename made of exactly three underscore-separated
     * parts. Null when the name has another shape or the token is blank.
     */
    val pdfFilenameTag: String? = null,
)

/**
 * Example: "a_b_c" gives "b"; "a_b", "a_b_c_d" and "a__c" give null.
 */
fun pdfFilenameTag(filename: String?): String? {
    val parts = filename?.split("_") ?: return null
    if (parts.size != 3) return null
    return parts[1].takeIf { it.isNotBlank() }
}
