/*
 * Exercises the alarm settings screen against a seeded four-day schedule. It covers arming
 * day-shift alarms from the day card, toggling single upcoming alarms, validating the anchor time,
 * the state report, picking a sound, the notice for an unknown code, and the exact-alarm
 * permission prompt. setUp seeds the schedule, then every test calls start, which sets the
 * exact-alarm permission, shows AlarmsScreen and presses Enable. Results are read back from
 * AlarmManager through armedRequestCodes, or from the preferences file.
 */
package com.dalrerex.scheduleapp.alarms

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.domain.alarms.requestCodeForDate
import com.dalrerex.scheduleapp.ui.alarms.AlarmsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlarmsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by the screen's onNavigateToRules callback, so a test can see that navigation was
     * requested.
     */
    private var navigatedToRules = false

    @Before
    fun setUp() {
        // Day shifts tomorrow and in three days, a night shift in two days, a code with no rule in four.
        seedActiveSchedule(mapOf(day(1) to "D", day(2) to "N", day(3) to "D", day(4) to "XYZ"))
    }

    private fun start(exactAlarmsAllowed: Boolean = true) {
        // Set before the screen is composed.
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarmsAllowed)
        rule.setContent { AlarmsScreen(onNavigateToRules = { navigatedToRules = true }) }
        rule.onNodeWithText("Enable").performClick()
    }

    /**
     * Matches by substring and scrolls to the node before clicking. It fails if the text matches
     * no node or more than one.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun settingTheDayCardArmsEachDayShiftAndTheUpcomingSwitchesWork() {
        start()
        // The first Set button is taken as the day card's. Arming it covers day(1) and day(3), the
        // two D days, but not the N day or the XYZ day.
        rule.onAllNodesWithText("Set")[0].performScrollTo().performClick()
        val day1 = requestCodeForDate(day(1))
        val day3 = requestCodeForDate(day(3))
        assertEquals(setOf(day1, day3), armedRequestCodes())
        // The summary names day(1) as tomorrow.
        rule.onNodeWithText("that's tomorrow", substring = true).assertExists()

        // Clicking tomorrow's row turns off only that alarm, leaving day(3) armed.
        click("${day(1)} · Day shift")
        assertEquals(setOf(day3), armedRequestCodes())
        click("Disable all")
        assertEquals(emptySet<Int>(), armedRequestCodes())
        // Set by schedule brings back both day-shift alarms after Disable all.
        click("Set by schedule")
        assertEquals(setOf(day1, day3), armedRequestCodes())
    }

    @Test
    fun malformedAnchorShowsTheMessage() {
        start()
        // "8:00" lacks the leading zero, so it fails the HH:mm form and the hint appears.
        rule.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextReplacement("8:00")
        rule.onNodeWithText("Use 24-hour HH:mm, e.g. 08:00").assertExists()
    }

    @Test
    fun stateReportCountsTheAlarmsTheRuleArms() {
        start()
        rule.onAllNodesWithText("Set")[0].performScrollTo().performClick()
        click("Confirm with system")
        // The report's Text entries are joined so the full sentence can be compared.
        val report = rule.onNodeWithText("upcoming alarm(s)", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        // The 2 matches the two day-shift alarms armed above.
        assertEquals("All 2 upcoming alarm(s) are confirmed armed with the system.", report)
    }

    @Test
    fun chosenSystemSoundIsSaved() {
        start()
        rule.onNodeWithContentDescription("Alarm sound settings").performClick()
        rule.onNodeWithText("Pick system sound").performClick()
        val shadowActivity = shadowOf(rule.activity)
        // The picker is started for a result on the test activity. receiveResult hands back a URI
        // as if the user had chosen it, so no real picker runs.
        val request = shadowActivity.nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        val picked = Uri.parse("content://media/internal/audio/media/7")
        shadowActivity.receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked),
        )
        // Lets the result be handled and saved before the file is read.
        rule.waitForIdle()
        val stored = FileAlarmPreferencesStore(File(appContext.filesDir, "alarm_preferences.json")).get()
        assertEquals(picked.toString(), stored.alarmSoundUri)
    }

    @Test
    fun undefinedCodeNoticeLeadsToRules() {
        start()
        // XYZ has no rule, so the screen lists it in a notice.
        rule.onNodeWithText("XYZ", substring = true).assertExists()
        click("Go to rules")
        assertTrue(navigatedToRules)
    }

    @Test
    fun withoutExactAlarmPermissionTheGrantLeadsToTheSystemPage() {
        start(exactAlarmsAllowed = false)
        click("Allow alarms & reminders")
        // The settings page is started from the application context, so its start is recorded on
        // the application's shadow.
        val opened = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.action)
    }
}
