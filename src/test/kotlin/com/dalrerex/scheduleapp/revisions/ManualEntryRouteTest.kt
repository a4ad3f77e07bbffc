/*
 * Drives the manual-entry and My PDFs screens inside one composition, switching between them
 * through two state variables, and checks what the file stores hold after each save. paint picks a
 * value button and then taps a day cell in the month grid. The first test goes through a refused
 * empty save, a first save and activation, then an edit reopened from My PDFs. It checks the
 * single active revision and its effective days after each save. The second test opens the editor
 * for revision 2026-12-a and employee E404, saves, and checks that the revision is still stored.
 */
package com.dalrerex.scheduleapp.revisions

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.ui.manualentry.ManualEntryRoute
import com.dalrerex.scheduleapp.ui.mypdfs.MyPdfsRoute
import java.io.File
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Manual entry: a month for a typed name, painted and activated, then edited again from My PDFs. */
@RunWith(RobolectricTestRunner::class)
class ManualEntryRouteTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Matches nodes with the Button role, used together with hasText to pick a value button.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    /**
     * Lazy, so the application context is fetched only once Robolectric has set it up for the
     * test.
     */
    private val filesDir by lazy { ApplicationProvider.getApplicationContext<Context>().filesDir!! }
    private val active by lazy { FileActiveScheduleStore(File(filesDir, "active_schedule")) }

    /**
     * Picks the value by its button first, then taps the grid cell tagged month_grid_day_ followed
     * by the ISO date. The value is applied to that day.
     */
    private fun paint(value: String, date: java.time.LocalDate) {
        rule.onNode(hasText(value) and isButton).performScrollTo().performClick()
        rule.onNodeWithTag("month_grid_day_$date").performScrollTo().performClick()
    }

    @Test
    fun savesAndActivatesAPaintedMonthAndEditsItAgainFromMyPdfs() {
        // The month edited is next month; days 5, 6 and 7 of it are checked.
        val month = YearMonth.now().plusMonths(1)
        // Compose state, so a callback that sets it recomposes the content and switches screens.
        var screen by mutableStateOf<Pair<String, String>?>(null)
        var showMyPdfs by mutableStateOf(false)
        rule.setContent {
            val edit = screen
            when {
                // Edit hides My PDFs and reopens the editor on the given revision and employee.
                showMyPdfs -> MyPdfsRoute(onEdit = { revisionId, employeeId -> showMyPdfs = false; screen = revisionId to employeeId })
                edit == null -> ManualEntryRoute(onSaved = { showMyPdfs = true })
                else -> ManualEntryRoute(revisionId = edit.first, employeeId = edit.second, onSaved = { showMyPdfs = true })
            }
        }

        // An empty name is refused.
        rule.onNodeWithText("Save and activate").performScrollTo().performClick()
        // The save is refused with this message.
        rule.onNodeWithText("Enter the employee's name before saving.").assertExists()
        // onSaved has not fired.
        assertFalse(showMyPdfs)

        rule.onNode(hasSetTextAction() and hasText("Employee name")).performTextInput("Mia Nord")
        // Paints 8 on day 5.
        paint("8", month.atDay(5))
        rule.onNodeWithText("Save and activate").performScrollTo().performClick()
        // Calling waitForIdle inside the condition lets the save and recomposition settle before
        // showMyPdfs is checked. The wait fails after 20 s.
        rule.waitUntil(20_000) { rule.waitForIdle(); showMyPdfs }
        val first = active.getAll().single()
        // Exactly one active entry exists, for the typed name and the chosen month.
        assertEquals("Mia Nord" to month.toString(), first.employeeDisplayName to first.period)
        val effective = FileEffectiveScheduleStore(File(filesDir, "effective_schedule"))
        // Day 5 holds 8 in the effective schedule.
        assertEquals("8", effective.get(first.revisionId, first.employeeId)!!.days.getValue(month.atDay(5).toString()).effectiveValue)

        // My PDFs lists it as the active manual entry; Edit opens it in the editor again.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Confirmed and active for Mia Nord")).fetchSemanticsNodes().isNotEmpty() }
        // Edit is pressed only after My PDFs shows the entry as confirmed and active.
        rule.onNodeWithText("Edit").performClick()
        // The editor has loaded the entry once its button reads Save changes.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Save changes")).fetchSemanticsNodes().isNotEmpty() }
        // Paints OFF on day 6.
        paint("OFF", month.atDay(6))
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.waitForIdle(); showMyPdfs }

        // The edit replaces the entry: one revision, active, with both changes.
        val second = active.getAll().single()
        // The revision store lists one revision and it is the active one, so the edit replaced the
        // first revision instead of adding another.
        assertEquals(listOf(second.revisionId), RevisionFixtures.revisionStore(filesDir).list().map { it.revisionId })
        val days = effective.get(second.revisionId, second.employeeId)!!.days
        // Day 5 keeps 8, and OFF is stored as an empty effective value.
        assertEquals("8" to "", days.getValue(month.atDay(5).toString()).effectiveValue to days.getValue(month.atDay(6).toString()).effectiveValue)
        // Day 7, never painted here, is expected to read 10.
        assertEquals("10", days.getValue(month.atDay(7).toString()).effectiveValue)
    }

    @Test
    fun savingANewEntryWhereAnEditCouldNotLoadKeepsTheOriginal() {
        // Stores a PDF revision through the fixtures before the editor opens.
        RevisionFixtures.storePdfRevision(filesDir)
        var saved = false
        // onSaved only sets a flag, so the test stays on this single screen.
        rule.setContent { ManualEntryRoute(revisionId = "2026-12-a", employeeId = "E404", onSaved = { saved = true }) }
        rule.onNode(hasSetTextAction() and hasText("Employee name")).performTextInput("Mia Nord")
        rule.onNodeWithText("Save and activate").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.waitForIdle(); saved }
        // After the new entry is saved, revision 2026-12-a is still in the store.
        assertNotNull(RevisionFixtures.revisionStore(filesDir).get("2026-12-a"))
    }
}
