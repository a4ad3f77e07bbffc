/*
 * Checks that the server history parser reads each row of a history-table into an entry, decoding
 * HTML entities and turning dd.MM.yyyy dates into ISO form. The whole result is null as soon as
 * any row or the table itself cannot be read.
 */
package com.dalrerex.scheduleapp.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerHtmlParser
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ToolboxServerHtmlParserTest {
    /**
     * Wraps the rows in a table with the history-table class and a header row, so only the data
     * rows differ between cases.
     */
    private fun table(vararg rows: String) =
        "<table class=\"history-table\"><tr><th>Name</th><th>Date</th><th>Time</th></tr>${rows.joinToString("")}</table>"

    @Test
    fun historyRowsAreReadOrTheWholeTableIsRefused() {
        // A row whose cells are all blank is skipped rather than refusing the page, and &amp; in
        // the name is decoded to &.
        assertEquals(
            listOf(ToolboxServerHistoryEntry("Liis & Co", "2025-03-04", "07:05")),
            ToolboxServerHtmlParser.history(table("<tr><td>Liis &amp; Co</td><td>04.03.2025</td><td>07:05</td></tr>", "<tr><td> </td><td></td><td></td></tr>")),
        )
        // One malformed row (an impossible date, a bad time, a missing cell) makes the page unreadable.
        assertNull(ToolboxServerHtmlParser.history(table("<tr><td>A</td><td>04.03.2025</td><td>07:05</td></tr>", "<tr><td>B</td><td>31.02.2025</td><td>07:05</td></tr>")))
        // 24:00 is refused as a time.
        assertNull(ToolboxServerHtmlParser.history(table("<tr><td>A</td><td>04.03.2025</td><td>24:00</td></tr>")))
        assertNull(ToolboxServerHtmlParser.history(table("<tr><td>A</td><td>04.03.2025</td></tr>")))
        // A table without the history-table class gives null, not an empty list.
        assertNull(ToolboxServerHtmlParser.history("<table><tr><td>A</td></tr></table>"))
    }
}
