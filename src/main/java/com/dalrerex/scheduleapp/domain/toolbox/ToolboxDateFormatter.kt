/*
 * Renders toolbox dates and timestamps with fixed English month abbreviations, so the output
 * doesn't change with the device locale.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

private val TOOLBOX_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MMM.uuuu", Locale.ENGLISH)
private val TOOLBOX_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MMM.uuuu HH:mm", Locale.ENGLISH)

fun formatToolboxDate(isoDate: String): String =
  try {
    LocalDate.parse(isoDate).format(TOOLBOX_DATE_FORMATTER)
  } catch (_: DateTimeParseException) {
    isoDate
  }

fun formatToolboxDateTime(
  epochMillis: Long,
  zoneId: ZoneId = ZoneId.systemDefault()
): String =
  Instant.ofEpochMilli(epochMillis).atZone(zoneId).format(TOOLBOX_DATE_TIME_FORMATTER)
