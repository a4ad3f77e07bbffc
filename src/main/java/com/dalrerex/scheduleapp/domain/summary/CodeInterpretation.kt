/*
 * Maps a daily cell's trimmed text to a DayInterpretation by trying fixed patterns in order and
 * returning on the first match. Plain numbers and the TR, TR*x and TPP*x forms give equal worked
 * and credited hours. VAC credits 8 hours without attendance, and N flags a night shift with zero
 * hours. Any other text yields Unrecognized.
 */
package com.dalrerex.scheduleapp.domain.summary

/**
 * Digits with at most one comma or dot decimal part, such as "8" or "7,5"; a sign or exponent
 * never matches.
 */
private val POSITIVE_NUMBER = Regex(pattern = """^\d+([.,]\d+)?$""")
/**
 * Group 1 holds the hours after "TR*"; a bare "TR*" fails here and ends as Unrecognized.
 */
private val TR_SUFFIX = Regex(pattern = """^TR\*(\d+(?:[.,]\d+)?)$""", option = RegexOption.IGNORE_CASE)
private val TPP_SUFFIX = Regex(pattern = """^TPP\*(\d+(?:[.,]\d+)?)$""", option = RegexOption.IGNORE_CASE)

private fun String.toHoursOrNull(): Double? =
    replace(oldChar = ',', newChar = '.').toDoubleOrNull()

/**
 * Interpreta una celda diaria segun las reglas funcionales definidas para el calendario.
 */
fun interpretDayCode(rawText: String): DayInterpretation {
    // Trimming lets " vac " match, yet every Unrecognized result keeps the untrimmed rawText.
    val text = rawText.trim()
    if (text.isEmpty()) {
        return DayInterpretation.Unrecognized(rawText = rawText)
    }

    POSITIVE_NUMBER.matchEntire(input = text)?.let { matchResult ->
        val hours = matchResult.value.toHoursOrNull() ?: return DayInterpretation.Unrecognized(rawText = rawText)
        return DayInterpretation.Recognized(
            requiresAttendance = true,
            workedHours = hours,
            creditedHours = hours,
            isNightShift = false,
        )
    }

    if (text.equals(other = "TR", ignoreCase = true)) {
        return DayInterpretation.Recognized(
            requiresAttendance = true,
            workedHours = 8.0,
            creditedHours = 8.0,
            isNightShift = false,
        )
    }

    // Example: "tr*6,5" gives 6.5 worked and 6.5 credited hours.
    TR_SUFFIX.matchEntire(input = text)?.let { matchResult ->
        val hours = matchResult.groupValues[1].toHoursOrNull() ?: return DayInterpretation.Unrecognized(rawText = rawText)
        return DayInterpretation.Recognized(
            requiresAttendance = true,
            workedHours = hours,
            creditedHours = hours,
            isNightShift = false,
        )
    }

    TPP_SUFFIX.matchEntire(input = text)?.let { matchResult ->
        val hours = matchResult.groupValues[1].toHoursOrNull() ?: return DayInterpretation.Unrecognized(rawText = rawText)
        return DayInterpretation.Recognized(
            requiresAttendance = true,
            workedHours = hours,
            creditedHours = hours,
            isNightShift = false,
        )
    }

    if (text.equals(other = "VAC", ignoreCase = true)) {
        return DayInterpretation.Recognized(
            requiresAttendance = false,
            workedHours = 0.0,
            creditedHours = 8.0,
            isNightShift = false,
        )
    }

    if (text.equals(other = "N", ignoreCase = true)) {
        return DayInterpretation.Recognized(
            requiresAttendance = true,
            workedHours = 0.0,
            creditedHours = 0.0,
            isNightShift = true,
        )
    }

    // Text such as "X" or "TR*" reaches this fallback.
    return DayInterpretation.Unrecognized(rawText = rawText)
}
