/*
 * Reads toolbox server HTML with regular expressions rather than a DOM. It pulls the named inputs
 * of the form with a given action, checks for logged-in and saved-confirmation markers, and reads
 * the history table rows. Cell and attribute text has tags stripped and a few fixed entities
 * decoded before use.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

internal object ToolboxServerHtmlParser {
    private val inputRegex = Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * Matches only quoted values, and the backreference requires the same kind of quote to close
     * the value, so unquoted attribute values are ignored.
     */
    private val attributeRegex = Regex("""([A-Za-z_:][-A-Za-z0-9_:.]*)\s*=\s*(["'])(.*?)\2""", RegexOption.DOT_MATCHES_ALL)
    private val rowRegex = Regex("<tr\\b[^>]*>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val cellRegex = Regex("<td\\b[^>]*>(.*?)</td>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val tagsRegex = Regex("<[^>]+>")
    /**
     * STRICT with uuuu rejects impossible dates such as 31.02.2024 instead of adjusting them.
     */
    private val serverDate: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.uuuu")
        .withResolverStyle(ResolverStyle.STRICT)
    private val serverTime = Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$")

    /**
     * Returns null when no form has exactly this action or the form has no closing tag. Otherwise
     * returns name/value pairs in document order, skipping inputs without a name and using "" for
     * a missing value.
     */
    fun form(html: String, action: String): List<Pair<String, String>>? {
        val openTag = Regex(
            "<form\\b[^>]*action\\s*=\\s*([\"'])${Regex.escape(action)}\\1[^>]*>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        ).find(html) ?: return null
        val closeTag = html.indexOf("</form>", startIndex = openTag.range.last + 1, ignoreCase = true)
        if (closeTag < 0) return null
        val formHtml = html.substring(openTag.range.first, closeTag)
        // Attribute names are lowercased, and if an attribute repeats, the last occurrence wins.
        return inputRegex.findAll(formHtml).mapNotNull { input ->
            val attributes = attributeRegex.findAll(input.value)
                .associate { it.groupValues[1].lowercase() to decode(it.groupValues[3]) }
            val name = attributes["name"] ?: return@mapNotNull null
            name to attributes.getOrDefault("value", "")
        }.toList()
    }

    fun isAuthenticatedToolboxPage(html: String): Boolean =
        html.contains("action=\"/logout\"", ignoreCase = true) &&
            html.contains("class=\"history-table\"", ignoreCase = true)

    fun hasConfirmationSuccess(html: String): Boolean =
        html.contains("Toolbox confirmation saved successfully", ignoreCase = true)

    fun history(html: String): List<ToolboxServerHistoryEntry>? {
        val tableStart = html.indexOf("class=\"history-table\"", ignoreCase = true)
        if (tableStart < 0) return null
        // The table runs from the last <table before the class marker to the first </table> after
        // it.
        val sectionStart = html.lastIndexOf("<table", startIndex = tableStart, ignoreCase = true)
            .takeIf { it >= 0 } ?: return null
        val sectionEnd = html.indexOf("</table>", startIndex = tableStart, ignoreCase = true)
            .takeIf { it >= 0 } ?: return null
        val section = html.substring(sectionStart, sectionEnd)
        // The return null inside this lambda leaves history itself. So one row with a bad date, a
        // bad time or an unexpected cell count makes the whole result null, while blank rows and
        // rows with no td cells, such as a th header, are only skipped.
        return rowRegex.findAll(section).toList().mapNotNull { row ->
            val cells = cellRegex.findAll(row.groupValues[1])
                .map { cleanText(it.groupValues[1]) }
                .toList()
            when {
                cells.isEmpty() -> null
                cells.all { it.isBlank() } -> null
                cells.size == 3 && cells[0].isNotBlank() -> {
                    // For example, "05.03.2024" becomes "2024-03-05". Times must fall between
                    // 00:00 and 23:59, so "24:00" fails.
                    val parsedDate = runCatching { LocalDate.parse(cells[1], serverDate) }
                        .getOrElse { return null }
                    if (!serverTime.matches(cells[2])) return null
                    ToolboxServerHistoryEntry(
                        fullName = cells[0],
                        date = parsedDate.toString(),
                        time = cells[2],
                    )
                }
                else -> return null
            }
        }
    }

    private fun cleanText(value: String): String =
        decode(value.replace(tagsRegex, " "))
            .replace(Regex("\\s+"), " ")
            .trim()

    private fun decode(value: String): String =
        value.replace("&nbsp;", " ", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)
            .replace("&lt;", "<", ignoreCase = true)
            .replace("&gt;", ">", ignoreCase = true)
}
