package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore

/**
 * Reads the canonical prepared-data JSON for [revisionId] from the
 * [LocalRevisionStore] and extracts the schedule header info.
 *
 * - Performs no hashing or verification of its own.
 * - On missing/unreadable/unparseable data, returns
 *   [ScheduleHeaderLoadResult.ReadError] with a reason.
 */
object ScheduleHeaderLoader {

    fun load(revisionId: String, revisionStore: LocalRevisionStore): ScheduleHeaderLoadResult {
        val jsonFile = revisionStore.jsonFile(revisionId)
            ?: return ScheduleHeaderLoadResult.ReadError("This revision's data is no longer stored on this device.")

        // A failed read becomes a ReadError, so the exception does not reach the caller.
        val text = runCatching { jsonFile.readText() }.getOrNull()
            ?: return ScheduleHeaderLoadResult.ReadError("The prepared schedule file could not be read.")

        val parsed = PreparedDataParser.parse(text)
        // A Malformed reason from the parser is passed through unchanged.
        return when (parsed) {
            is PreparedDataParseResult.Malformed -> ScheduleHeaderLoadResult.ReadError(parsed.reason)
            is PreparedDataParseResult.Parsed -> {
                val schedule = parsed.schedule
                // An updated field in any state other than VALUE gives null, the same as an absent
                // one.
                val updatedValue = schedule.updated
                    ?.takeIf { it.state == "VALUE" }
                    ?.raw_text
                // The loader has no filename, so pdfFilenameTag is always null here. A missing
                // month heading becomes empty text.
                ScheduleHeaderLoadResult.Loaded(
                    ScheduleHeaderInfo(
                        sourceMonthText = schedule.source_month_text ?: "",
                        updatedRawText = updatedValue,
                        pdfFilenameTag = null,
                    ),
                )
            }
        }
    }
}
