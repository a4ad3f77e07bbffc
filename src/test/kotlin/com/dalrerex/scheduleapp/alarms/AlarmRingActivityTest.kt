/*
 * Opens the alarm ring screen for tomorrow's day shift and checks the shift heading it shows. It
 * then checks that each of its two buttons finishes the activity and starts the ring service with
 * the matching action and the same date. pressAndReadCommand runs one launch, press and read
 * cycle, and the test calls it once per button.
 */
package com.dalrerex.scheduleapp.alarms

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dalrerex.scheduleapp.data.alarms.AlarmRingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmRingActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each call launches a fresh activity. The scenario is closed before the service start is
     * read.
     */
    private fun pressAndReadCommand(button: String): String? {
        ActivityScenario.launch<AlarmRingActivity>(AlarmRingActivity.intentFor(appContext, day(1), "DAY")).use { scenario ->
            var activity: AlarmRingActivity? = null
            scenario.onActivity { activity = it }
            rule.onNodeWithText("Shift on ${day(1)} (DAY)").assertExists()
            rule.onNodeWithText(button).performClick()
            assertTrue(activity!!.isFinishing)
        }
        // nextStartedService removes the oldest recorded start, so the Dismiss start is read
        // before the Snooze one.
        val command = shadowOf(appContext as Application).nextStartedService
        assertEquals(day(1), command.getStringExtra("date"))
        return command.action
    }

    @Test
    fun dismissAndSnoozeButtonsCommandTheRingService() {
        assertEquals("com.dalrerex.scheduleapp.alarms.action.DISMISS", pressAndReadCommand("Dismiss"))
        assertEquals("com.dalrerex.scheduleapp.alarms.action.SNOOZE", pressAndReadCommand("Snooze 9 min"))
    }
}
