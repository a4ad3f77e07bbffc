package com.dalrerex.scheduleapp.domain.revision

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** "Saved … at" line for Manual Entry, formatted as "MMM d, yyyy, HH:mm". */
private val MANUAL_ENTRY_SAVED_AT_FORMATTER =
    DateTimeFormatter.ofPattern("MMM d, yyyy, HH:mm", Locale.getDefault())

/**
 * The locale is fixed when the formatter is created; in English, epoch 0 in UTC formats as "Jan 1,
 * 1970, 00:00".
 */
fun formatManualEntrySavedAt(
    epochMs: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): String =
    Instant.ofEpochMilli(epochMs)
        .atZone(zone)
        .format(MANUAL_ENTRY_SAVED_AT_FORMATTER)
