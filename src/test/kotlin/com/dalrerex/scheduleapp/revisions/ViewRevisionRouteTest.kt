/*
 * Renders ViewRevisionRoute over a revision stored by RevisionFixtures and drives it the way a
 * user would: wait for the search field, type part of a name, pick the match, then read the row
 * view. The stored source PDF is deleted after loading. The row image therefore fails and the
 * screen shows its error text, while the day cells and the NORM line still come from the revision
 * data. Counts of exact cell texts check that the employee's day codes and weekday labels land in
 * their cells.
 */
package com.dalrerex.scheduleapp.revisions

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.ui.mypdfs.ViewRevisionRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** View revision: open a stored revision, find an employee by name, see their day cells and NORM beside the PDF. */
@RunWith(RobolectricTestRunner::class)
class ViewRevisionRouteTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun findsAnEmployeeAndShowsTheirRowBesideThePdf() {
        // RevisionFixtures writes the revision under this directory, and the deletion below uses
        // the same revision_store path inside it.
        val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir!!
        RevisionFixtures.storePdfRevision(filesDir)
        // A null employeeId opens the route with no employee chosen, so it starts at the name
        // search.
        rule.setContent { ViewRevisionRoute(revisionId = "2026-12-a", employeeId = null) }

        // A node with a set-text action appears only once the revision has loaded, and the PDF
        // must not be deleted before that point.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The framework PDF renderer cannot run under Robolectric: with the PDF gone after loading,
        // the strips report it instead (PdfStripCropTest checks where they are cut).
        File(filesDir, "revision_store/revisions/2026-12-a/source.pdf").delete()
        // The query is lower case and only part of the name, so the search has to match
        // case-insensitively on a fragment for the next assertion to pass.
        rule.onNode(hasSetTextAction()).performTextInput("jonas")
        rule.onNodeWithText("Jonas Lind").assertExists()
        rule.onNodeWithText("Select").performClick()

        // Waiting on the NORM line means the row for the selected employee has been built before
        // any cell is counted.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("NORM: not present")).fetchSemanticsNodes().isNotEmpty() }
        // The error text is matched as a substring because only its opening is fixed here.
        rule.onNodeWithText("The row could not be rendered:", substring = true).assertExists()
        // Jonas Lind's day cells; December 2026 starts on a Tuesday.
        assertEquals(5, rule.onAllNodes(hasText("Tue")).fetchSemanticsNodes().size)
        // hasText compares whole texts by default, so "LN" cells are not counted among the six "N"
        // cells below, and vice versa.
        assertEquals(2, rule.onAllNodes(hasText("LN")).fetchSemanticsNodes().size)
        assertEquals(6, rule.onAllNodes(hasText("N")).fetchSemanticsNodes().size)
    }
}
