/*
 * Drives the My PDFs screen, and in one test the whole app root, under Robolectric against real
 * file-backed stores in the application's files directory. It then checks both the text on screen
 * and what the active-schedule store holds. Each test seeds revisions through RevisionFixtures,
 * and some pre-activate them with activateNow so the screen starts with slots already taken. The
 * test then sets content, waits for status text, clicks through confirmation dialogs and reads the
 * stores back. Preference files are written before content is set so the screen reads them when it
 * starts. The last test calls the deleter directly, with no UI.
 */
package com.dalrerex.scheduleapp.revisions

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferences
import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthPreferences
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.MagicOverlayBuilder
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import com.dalrerex.scheduleapp.domain.revision.RevisionDeleter
import com.dalrerex.scheduleapp.shell.stepUntil
import com.dalrerex.scheduleapp.shell.stepUntilText
import com.dalrerex.scheduleapp.ui.mypdfs.MyPdfsRoute
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppRoot
import java.io.File
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My PDFs: every stored revision with its status, and activate, delete and reset matching from the list. */
@RunWith(RobolectricTestRunner::class)
class MyPdfsRouteTest {
    /**
     * Hosts the composable for each test; nothing is composed until setContent is called.
     */
    @get:Rule val rule = createComposeRule()

    /**
     * Every store here shares this directory, so the files the fixtures write are the same files
     * the screen reads.
     */
    private val filesDir by lazy { ApplicationProvider.getApplicationContext<Context>().filesDir!! }
    /**
     * The assertions depend on this path being the one the screen writes activations to; a
     * different name would leave this store empty.
     */
    private val active by lazy { FileActiveScheduleStore(File(filesDir, "active_schedule")) }
    /**
     * Taken once, so every test places its months relative to the same current month (previous,
     * next, two ahead).
     */
    private val now = YearMonth.now()

    /**
     * Content appears only after loading or after a click's effect lands, so this polls the
     * semantics tree for up to 20 seconds. It passes as soon as any node contains the text as a
     * substring and fails with a timeout otherwise.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Labels such as "Delete" exist both on the list row and on the dialog button. Without the
     * dialog-ancestor filter, onNode would match two nodes and fail.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Takes a slot without the UI so the screen opens with it already active. No clock is passed,
     * and the result is ignored, so an unexpected outcome only shows up in later assertions.
     */
    private fun activateNow(revisionId: String, employeeId: String, dual: Boolean) = RevisionActivator.activate(
        revisionId, employeeId, ActivationSource.MANUALLY_ENTERED, RevisionFixtures.revisionStore(filesDir),
        RevisionFixtures.overlayStore(filesDir), active, dualMonthEnabled = dual,
    )

    @Test
    fun listsEachRevisionWithItsStatusAndActivatesTheConfirmedOne() {
        // A PDF revision with no overlay, which therefore needs confirming, next to a confirmed
        // manual revision.
        RevisionFixtures.storePdfRevision(filesDir)
        val manual = RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg")
        rule.setContent { MyPdfsRoute() }

        // The list loads asynchronously, so this waits once; the assertions that follow then check
        // synchronously.
        waitFor("Needs confirming against the PDF")
        rule.onNodeWithText("December 2026 schedule").assertExists()
        rule.onNodeWithText("Confirmed, not active").assertExists()
        // Substring match, because the manual row's line carries more text after this prefix.
        rule.onNodeWithText("Manually entered, saved", substring = true).assertExists()
        // Rows stored in the same millisecond come in either order; the second row's button may lie below the fold.
        rule.onNodeWithText("Activate schedule").performScrollTo().performClick()
        // The status line changes only once activation has completed and the list has reloaded.
        waitFor("Confirmed and active for Anna Berg")
        // List equality, so any extra slot, such as one for the PDF revision, fails the test.
        assertEquals(listOf(manual.revisionId), active.getAll().map { it.revisionId })
    }

    @Test
    fun theTabOpensAgainAfterASavedEditAndAFinishedReview() {
        RevisionFixtures.storePdfRevision(filesDir)
        RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg")
        // Written before setContent so the root reads it at start.
        FileVersionCheckPreferencesStore(File(filesDir, "version_check_preferences.json"))
            .set(VersionCheckPreferences(checkForUpdatesEnabled = false))
        // With nothing active the app starts on Import, whose animation keeps Compose from idling until it is left.
        rule.mainClock.autoAdvance = false
        rule.setContent { ScheduleAppRoot() }
        // Only selectable nodes match, so the bottom tab is picked over any other text with the
        // same label.
        val tab = { label: String -> rule.onNode(hasText(label) and isSelectable()) }
        // "Reset matching" is shown only in My PDFs rows, so its presence means the tab opened and
        // its list loaded.
        val openMyPdfs = {
            tab("My PDFs").performClick()
            rule.stepUntilText("Reset matching")
        }
        // A selected Schedule tab is how the test knows that saving or accepting navigated back to
        // the schedule.
        val awaitSchedule = {
            rule.stepUntil("Schedule") { rule.onAllNodes(hasText("Schedule") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
        // Steps the paused clock until the first screen has composed its content.
        rule.stepUntilText("Updates")
        openMyPdfs()
        rule.mainClock.autoAdvance = true

        // The manual row's edit is saved unchanged, which is enough to go through a save and
        // return.
        rule.onNodeWithText("Edit").performScrollTo().performClick()
        rule.stepUntilText("Save changes")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        awaitSchedule()
        // Waits for the schedule header, whose name is followed by a dash, before switching tabs
        // again.
        rule.stepUntilText("Anna Berg —")
        // The tab must still open after a saved edit; stepUntilText fails if the list never
        // appears.
        openMyPdfs()

        // Opens the review of the PDF revision.
        rule.onNodeWithText("Edit corrections").performScrollTo().performClick()
        // A text field appears only once the review screen has loaded its data.
        rule.stepUntil("review") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // As in RevisionReviewRouteTest, the PDF goes once loaded; the name saved with the manual entry is filled in.
        File(filesDir, "revision_store/revisions/2026-12-a/source.pdf").delete()
        // Selects the employee whose name was prefilled from the manual entry.
        rule.onNodeWithText("Select").performClick()
        rule.stepUntilText("Matches PDF")
        rule.onNodeWithText("Matches PDF").performScrollTo().performClick()
        rule.stepUntilText("Use as permanent schedule?")
        rule.onNodeWithText("Yes").performClick()
        awaitSchedule()
        // Reopening My PDFs after a finished review is the behaviour under test.
        openMyPdfs()
        // Accepting the review leaves only the PDF revision active; the manual revision's slot is
        // gone.
        assertEquals(listOf("2026-12-a"), active.getAll().map { it.revisionId })
    }

    @Test
    fun activationAsksBeforeDroppingTheNextMonth() {
        // Dual-month must be on before the screen reads it, or the third month would simply
        // replace the single slot.
        FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")).set(DualMonthPreferences(enabled = true))
        activateNow(RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg").revisionId, "e1", dual = true)
        activateNow(RevisionFixtures.storeManualRevision(filesDir, now.plusMonths(1), "e1", "Anna Berg").revisionId, "e1", dual = true)
        // Two months ahead of the current month, with the current and next months already
        // occupying both slots.
        val later = RevisionFixtures.storeManualRevision(filesDir, now.plusMonths(2), "e1", "Anna Berg").revisionId
        rule.setContent { MyPdfsRoute() }

        waitFor("Activate schedule")
        rule.onNodeWithText("Activate schedule").performClick()
        waitFor("Two months are already active")
        clickInDialog("Drop and activate")
        // Waits on the store rather than on text, because the store is where the drop shows.
        rule.waitUntil(20_000) { active.getAll().any { it.revisionId == later } }
        // YearMonth strings are yyyy-MM, so sorting them orders chronologically. The next month
        // was dropped and the current month kept.
        assertEquals(listOf(now, now.plusMonths(2)).map { it.toString() }, active.getAll().map { it.period }.sorted())
    }

    @Test
    fun anotherPersonIsConfirmedFirst() {
        val anna = RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg").revisionId
        // Activated with dual-month off, so there is exactly one slot for the first person.
        activateNow(anna, "e1", dual = false)
        // Turning dual-month on afterwards shows that the switch prompt appears even when a second
        // slot would be allowed.
        FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")).set(DualMonthPreferences(enabled = true))
        val jonas = RevisionFixtures.storeManualRevision(filesDir, now, "e2", "Jonas Lind").revisionId
        rule.setContent { MyPdfsRoute() }

        waitFor("Activate schedule")
        rule.onNodeWithText("Activate schedule").performClick()
        waitFor("Switch to a different person?")
        clickInDialog("Switch and activate")
        waitFor("Confirmed and active for Jonas Lind")
        // Only the new person's revision remains.
        assertEquals(listOf(jonas), active.getAll().map { it.revisionId })
    }

    @Test
    fun aPastMonthIsConfirmedFirst() {
        // The previous month, relative to the month fixed at construction.
        val past = RevisionFixtures.storeManualRevision(filesDir, now.minusMonths(1), "e1", "Anna Berg").revisionId
        rule.setContent { MyPdfsRoute() }

        waitFor("Activate schedule")
        rule.onNodeWithText("Activate schedule").performClick()
        waitFor("This month has already ended")
        // Nothing is written to the store until the past month is confirmed.
        assertEquals(emptyList<Any>(), active.getAll())
        clickInDialog("Activate anyway")
        waitFor("Confirmed and active for Anna Berg")
        assertEquals(listOf(past), active.getAll().map { it.revisionId })
    }

    @Test
    fun resetMatchingClearsTheConfirmation() {
        val stored = RevisionFixtures.storePdfRevision(filesDir)
        // Parses the stored prepared JSON; the cast fails the test if parsing did not succeed.
        val schedule = (PreparedDataParser.parse(RevisionFixtures.revisionStore(filesDir).jsonFile(stored.revisionId)!!.readText())
            as PreparedDataParseResult.Parsed).schedule
        val overlays = RevisionFixtures.overlayStore(filesDir)
        // The overlay is keyed by revision id and by the PDF and JSON hashes of the stored
        // revision, so the revision counts as confirmed. getOrThrow fails the test if building
        // fails.
        overlays.save(MagicOverlayBuilder.build(stored.revisionId, stored.pdfSha256!!, stored.jsonSha256, schedule.employees[0], schedule.norm).getOrThrow())
        rule.setContent { MyPdfsRoute() }

        waitFor("Confirmed, not active")
        rule.onNodeWithText("Reset matching").performClick()
        // Waits for the notice first, then for the row's status to fall back to needing
        // confirmation.
        waitFor("Matching was reset")
        waitFor("Needs confirming against the PDF")
        // The overlay for that employee is removed, not just hidden.
        assertNull(overlays.get(stored.revisionId, "E001"))
    }

    @Test
    fun deleteAsksThenRemovesTheRevisionAndItsActiveSlot() {
        val manual = RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg").revisionId
        activateNow(manual, "e1", dual = false)
        rule.setContent { MyPdfsRoute() }

        waitFor("Confirmed and active for Anna Berg")
        rule.onNodeWithText("Delete").performClick()
        // Checked right after the click, with no wait, so the dialog and its warning for the
        // active revision must already be composed.
        rule.onNodeWithText("This is your active schedule. Deleting it also removes its alarms.").assertExists()
        clickInDialog("Delete")
        // The empty-list text appears only once the revision is gone from the store.
        waitFor("No schedules are stored on this device yet.")
        assertFalse(RevisionFixtures.revisionStore(filesDir).isStored(manual))
        assertEquals(emptyList<Any>(), active.getAll())
    }

    @Test
    fun deleteRetiresEverySlotThatUsesTheRevision() {
        val manual = RevisionFixtures.storeManualRevision(filesDir, now, "e1", "Anna Berg").revisionId
        activateNow(manual, "e1", dual = false)
        // Rewrites the single slot to another employee id. The slot then matches the revision only
        // by revision id, and deletion must still retire it.
        active.set(active.getAll().single().copy(employeeId = "e2"))
        // Called without UI and with the effective-schedule store as well, so every store that
        // refers to the revision is passed in.
        RevisionDeleter.delete(
            manual, RevisionFixtures.revisionStore(filesDir), RevisionFixtures.overlayStore(filesDir), active,
            FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
        )
        assertEquals(emptyList<Any>(), active.getAll())
    }
}
