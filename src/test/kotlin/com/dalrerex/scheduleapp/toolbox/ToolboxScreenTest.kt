/*
 * Runs ToolboxScreen under Robolectric, with a supplied activity result registry and a content
 * provider registered under the "media" authority. The tests click through enabling the toolbox,
 * checking and photographing a shift, editing shift times, cleanup and the confirmation dialogs.
 * Results are read back through the fixtures' stores, the rules and reminder files, and the
 * scheduled alarms, showing that UI actions reach disk and the alarm manager. Most steps wait up
 * to ten seconds for text to appear, because the screen's work completes asynchronously.
 */
package com.dalrerex.scheduleapp.toolbox

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.ui.toolbox.ToolboxScreen
import java.io.File
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolboxScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val today = ToolboxFixtures.today
    private val yesterday = today.minusDays(1)
    private val tomorrow = today.plusDays(1)
    /**
     * Handed to the screen through LocalActivityResultRegistryOwner, so any launcher the screen
     * registers resolves against this object.
     */
    private val results = DeviceResults()
    private lateinit var media: MediaStoreStandIn

    @Before
    fun setUp() {
        ToolboxFixtures.allowExactAlarms()
        // Registered under the "media" authority, so photo URIs the screen stores point at this
        // provider, and the tests can toggle full and inspect its contents.
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    private fun show() = rule.setContent {
        CompositionLocalProvider(
            LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = results
            },
        ) { ToolboxScreen(onNavigateToRules = {}) }
    }

    /**
     * Polls the semantics tree for up to 10 s. With substring set, partial text such as a prefix
     * also counts as a match.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(node: SemanticsNodeInteraction) {
        // Nodes in dialogs have no scrolling parent.
        runCatching { node.performScrollTo() }
        // The click still runs when scrolling fails, so nodes inside dialogs can be clicked too.
        node.performClick()
    }
    private fun click(text: String) = click(rule.onNodeWithText(text))
    /**
     * A text field is found by having a set-text action and the label's text, not by a test tag.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Combines a local date and an HH:mm time into epoch millis in the system default zone.
     */
    private fun millis(date: java.time.LocalDate, time: String) =
        date.atTime(java.time.LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun turningToolboxOnAndSettingTheLeadTimeArmsTheNextShiftsReminder() {
        // Activates day shifts at offsets -1 and 1 from today. The gate stays locked, so the
        // screen first asks to turn Toolbox on.
        ToolboxFixtures.activateDayShifts(-1, 1)
        show()
        waitFor("Turn on Toolbox?")
        click("Enable")
        waitFor("Minutes before shift end")
        // A 45 minute lead replaces the default one before Set arms the reminder.
        field("Minutes before shift end").performTextReplacement("45")
        click("Set")
        waitFor("Reminder set for", substring = true)

        // Tomorrow's day shift ends 20:30, so its reminder rings at 19:45.
        val expected = millis(tomorrow, "19:45")
        // 20:30 minus 45 minutes gives 19:45. A non-null alarmClockInfo means it was armed as an
        // alarm clock, not as a plain exact alarm.
        assertTrue(ToolboxFixtures.scheduledAlarms().any { it.triggerAtTime == expected && it.alarmClockInfo != null })
        // Enabling through the dialog also unlocks the gate in the stored preferences.
        assertTrue(ToolboxFixtures.preferences.get().gateUnlocked)
        click("Upcoming reminders")
        waitFor(formatToolboxDate(tomorrow.toString()), substring = true)
    }

    @Test
    fun trackedShiftIsCheckedPhotographedAndTheCheckDeleted() {
        ToolboxFixtures.activateDayShifts(-1, 1)
        ToolboxFixtures.unlock()
        show()
        // With the gate unlocked, yesterday's started shift is the tracked one and is shown as the
        // last shift.
        waitFor("Last shift: ${formatToolboxDate(yesterday.toString())}")
        click("Mark checked")
        waitFor("Checked ", substring = true)
        assertTrue(yesterday.toString() in ToolboxFixtures.checks.getLocal().checks)

        // A photo that full storage cannot take is neither recorded nor left in the media store.
        media.full = true
        click("Add photo")
        // Waits until the failed capture leaves no file behind in toolbox_photos.
        rule.waitUntil(10_000) { !File(ToolboxFixtures.filesDir, "toolbox_photos/${yesterday}_capture.jpg").exists() }
        assertFalse(ToolboxFixtures.checks.getLocal().checks.getValue(yesterday.toString()).hasPhoto)
        // The provider holds nothing after the failed capture.
        assertTrue(media.isEmpty())
        media.full = false
        click("Add photo")
        rule.waitUntil(10_000) { ToolboxFixtures.checks.getLocal().checks[yesterday.toString()]?.hasPhoto == true }
        // The recorded photo is a content URI under the "media" authority, not a path under
        // filesDir.
        val photo = android.net.Uri.parse(ToolboxFixtures.checks.getLocal().checks.getValue(yesterday.toString()).photoUri)
        assertEquals("media", photo.authority)
        click("Records")
        waitFor(formatToolboxDate(yesterday.toString()))

        // The tracked row's delete, above the log's.
        click(rule.onAllNodesWithContentDescription("Delete check").onFirst())
        waitFor("Delete this check?")
        click("Delete")
        // Deleting the tracked check takes the screen back to its unchecked state, clears the
        // store, and then removes the photo from media.
        waitFor("Not checked yet")
        assertTrue(ToolboxFixtures.checks.getLocal().checks.isEmpty())
        rule.waitUntil(10_000) { !media.exists(photo) }
    }

    @Test
    fun editedShiftTimesMoveTheShiftEndAndTheReminder() {
        ToolboxFixtures.activateDayShifts(-1, 1)
        ToolboxFixtures.unlock()
        show()
        // Without edits, D ends 20:30.
        waitFor("D · ends 20:30")
        click("Edit shift times")
        waitFor("Shift times")
        // The start field is prefilled with the 08:00 anchor time.
        assertEquals("08:00", field("Start (HH:mm)").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        field("End (HH:mm)").performTextReplacement("19:00")
        click("Done")
        waitFor("D · ends 19:00")

        // The edit is stored as an end override on the exact rule D in the rules dictionary file.
        assertEquals("19:00", (FileRulesDictionaryStore(File(ToolboxFixtures.filesDir, "rules_dictionary.json")).get().rules["D"] as StoredRule.Exact).endOverride)
        val reminder = FileToolboxReminderSetStore(File(ToolboxFixtures.filesDir, "toolbox_reminder_set.json")).get()!!.reminders.getValue(tomorrow.toString())
        // The reminder follows the new end and keeps its 30 minute gap, moving to 18:30.
        assertEquals(millis(tomorrow, "18:30"), reminder.fireAtEpochMillis)
    }

    @Test
    fun cleanupDropsOldRecordsAndReportsTellWhatIsArmedAndWithdrawn() {
        // Only tomorrow has a shift. unlock is called with default ToolboxPreferences.
        ToolboxFixtures.activateDayShifts(1)
        ToolboxFixtures.unlock(ToolboxPreferences())
        // 40 days ago falls outside "Keep one month", while 3 days ago stays inside it.
        val old = today.minusDays(40)
        val recent = today.minusDays(3)
        ToolboxFixtures.checks.recordChecked(old.toString(), millis(old, "21:00"))
        ToolboxFixtures.checks.recordChecked(recent.toString(), millis(recent, "21:00"))
        show()
        waitFor("Cleanup")
        click("Cleanup")
        click("Keep one month")
        // Only the recent check survives the cleanup.
        rule.waitUntil(10_000) { ToolboxFixtures.checks.getLocal().checks.keys == setOf(recent.toString()) }

        click("Upcoming reminders")
        click("Confirm reminders are armed")
        // Tomorrow's reminder and its escalation at the shift end.
        waitFor("All 2 upcoming toolbox reminder(s) are confirmed armed with the system.")
        click("OK")
        // Turning the Toolbox switch off withdraws both armed alarms, and the gate in the stored
        // preferences is locked again.
        click(rule.onNode(hasText("Toolbox") and isToggleable()))
        waitFor("All 2 toolbox reminder(s) confirmed withdrawn from the system.")
        assertFalse(ToolboxFixtures.preferences.get().gateUnlocked)
    }
}
