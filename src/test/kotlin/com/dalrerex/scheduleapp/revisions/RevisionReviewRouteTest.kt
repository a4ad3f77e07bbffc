/*
 * Renders RevisionReviewRoute over the PDF revision stored in the application's files directory
 * and drives it through a search, a one-day correction and acceptance. It then reads four stores
 * to check the outcome. A text field appearing marks the end of loading, and the onDone counter
 * marks that acceptance has finished.
 */
package com.dalrerex.scheduleapp.revisions

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEmployeeIdentityStore
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.ui.compare.RevisionReviewRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Review against the PDF: select an employee, correct a day, "Matches PDF", accept, and the schedule is active. */
@RunWith(RobolectricTestRunner::class)
class RevisionReviewRouteTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Matches only nodes with the Button role, so the value choice is picked over any other node
     * showing the same text.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    @Test
    fun correctedAndConfirmedScheduleBecomesTheActiveOne() {
        val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir!!
        RevisionFixtures.storePdfRevision(filesDir)
        var done = 0
        // onBack does nothing; only onDone matters to the test.
        rule.setContent { RevisionReviewRoute(documentId = "2026-12-a", onBack = {}, onDone = { done++ }) }

        // Waits until the search field exists, meaning the revision has loaded.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The framework PDF renderer cannot run under Robolectric: with the PDF gone after loading,
        // the strips report it instead (PdfStripCropTest checks where they are cut).
        File(filesDir, "revision_store/revisions/2026-12-a/source.pdf").delete()
        // The query must narrow the search to one employee for Select to pick the right one.
        rule.onNode(hasSetTextAction()).performTextInput("anna")
        rule.onNodeWithText("Select").performClick()

        // Anna Berg works N on 3 December; the PDF says LD.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("3") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // hasClickAction picks the clickable day cell over any other node that shows the same
        // digit.
        rule.onNode(hasText("3") and hasClickAction()).performClick()
        // Brings the correction area into view before the value button is looked up.
        rule.onNodeWithText("Or enter the correct value:").performScrollTo()
        rule.onNode(hasText("LD") and isButton).performScrollTo().performClick()
        rule.onNodeWithText("Matches PDF").performScrollTo().performClick()
        rule.onNodeWithText("Use as permanent schedule?").assertExists()
        rule.onNodeWithText("Yes").performClick()

        // waitForIdle inside the condition lets pending composition and effects run before done is
        // checked again.
        rule.waitUntil(20_000) { rule.waitForIdle(); done == 1 }
        // single() requires that acceptance left exactly one active slot.
        val active = FileActiveScheduleStore(File(filesDir, "active_schedule")).getAll().single()
        assertEquals("Anna Berg" to "2026-12", active.employeeDisplayName to active.period)
        // The corrected day takes the chosen value, while an untouched day keeps the prepared
        // value.
        val days = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")).get("2026-12-a", "E001")!!.days
        assertEquals("LD", days.getValue("2026-12-03").effectiveValue)
        assertEquals("D", days.getValue("2026-12-01").effectiveValue)
        val overlay = RevisionFixtures.overlayStore(filesDir).get("2026-12-a", "E001")!!
        // The correction is recorded as chosen from the vocabulary buttons, not typed.
        assertEquals(DayCellProvenance.USER_SELECTED_FROM_VOCABULARY, overlay.resolutions.getValue("2026-12-03").provenance)
        // Acceptance also records the selected employee's display name as the device's identity.
        assertEquals("Anna Berg", FileEmployeeIdentityStore(File(filesDir, "identity.json")).get()!!.employeeDisplayName)
    }
}
