/*
 * Runs the Android ringing path under Robolectric. A reminder is armed through the real alarm
 * scheduler, and the foreground-service PendingIntent it registers is captured. That intent is
 * then fed into ToolboxRingService to check notifications, their actions, snooze and dismiss.
 * Later intents go to the same service controller with rising start ids, so several commands can
 * reach one running instance. The ring activity is launched directly to test its buttons, and a
 * boot broadcast shows that stored reminders still ahead are rearmed.
 */
package com.dalrerex.scheduleapp.toolbox

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.data.toolbox.AndroidToolboxAlarmScheduler
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxRingActivity
import com.dalrerex.scheduleapp.data.toolbox.ToolboxRingService
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminderSet
import com.dalrerex.scheduleapp.domain.toolbox.toolboxRequestCodeForDate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ToolboxRingingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ToolboxFixtures.context
    /**
     * Uses tomorrow, so a reminder for this date is never in the past.
     */
    private val date = ToolboxFixtures.today.plusDays(1).toString()
    /**
     * A getter, so each use reads the notification manager's shadow again instead of a value
     * captured at construction.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Notification permission is granted, the gate is unlocked and exact alarms are allowed,
        // so neither posting nor exact scheduling is refused.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ToolboxFixtures.unlock()
        ToolboxFixtures.allowExactAlarms()
    }

    /** Arms the reminder as the app does and returns the intent its alarm starts the service with. */
    private fun armed(day: String = date, alarm: Boolean = true): Intent {
        // Fires one minute ahead. The alarm flag chooses between a ringing alarm and a plain
        // notification, and exactly one of the two is enabled.
        val reminder = ToolboxReminder(day, System.currentTimeMillis() + 60_000L, toolboxRequestCodeForDate(day), alarmEnabled = alarm, notificationEnabled = !alarm)
        AndroidToolboxAlarmScheduler(context).schedule(reminder)
        // Matches on both trigger time and the "date" extra, so alarms armed for other dates in
        // the same test are not picked up. single throws if the match is not unique.
        val operation = shadowOf(ToolboxFixtures.scheduledAlarms().single { it.triggerAtTime == reminder.fireAtEpochMillis && shadowOf(it.operation).savedIntent.getStringExtra("date") == day }.operation)
        // The alarm must start the service as a foreground service, not as a plain start.
        assertTrue(operation.isForegroundService)
        return operation.savedIntent
    }

    /** Fires the armed alarm's PendingIntent into the service. */
    private fun ring(intent: Intent = armed()) =
        Robolectric.buildService(ToolboxRingService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun reminderRingsFullScreenWithActionsAndPostsTheUnconfirmedNotice() {
        val service = ring().get()

        val alarm = shadowOf(service).lastForegroundNotification
        assertEquals("Toolbox check", alarm.extras.getString(Notification.EXTRA_TITLE))
        // This order is relied on below: actions[1] is taken as snooze and actions[2] as checked.
        assertEquals(listOf("Dismiss", "Snooze", "Checked"), alarm.actions.map { it.title.toString() })
        assertEquals(ToolboxRingActivity::class.java.name, shadowOf(alarm.fullScreenIntent).savedIntent.component!!.className)
        // The checked action opens MainActivity on the "toolbox" route and asks it to stop the
        // ring once it opens.
        val checked = shadowOf(alarm.actions[2].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, checked.component!!.className)
        assertEquals("toolbox", checked.getStringExtra("widget_target_route"))
        assertTrue(checked.getBooleanExtra("stop_ring_on_open", false))
        // Besides the ringing alarm, a separate notice is posted on the toolbox_status_bar
        // channel.
        assertTrue(notifications.allNotifications.any { it.channelId == "toolbox_status_bar" })
    }

    @Test
    fun snoozeStopsTheRingAndRingsAgainNineMinutesLaterAndDismissJustStops() {
        val controller = ring()
        // Takes the snooze action from the foreground notification and replays it into the same
        // running service as start id 2.
        val snooze = shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions[1].actionIntent).savedIntent
        // Baseline for telling alarms apart. The original ring is one minute ahead, so any alarm
        // more than 120,000 ms past this point is a snooze.
        val before = System.currentTimeMillis()

        controller.withIntent(snooze).startCommand(0, 2)

        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        val again = ToolboxFixtures.scheduledAlarms().single { it.triggerAtTime - before > 120_000L }
        // Nine minutes is 540,000 ms. The 530,000–560,000 window allows for time that passes
        // between the baseline and the scheduling.
        assertTrue(again.triggerAtTime - before in 530_000L..560_000L)
        assertEquals(date, shadowOf(again.operation).savedIntent.getStringExtra("date"))

        // Dismiss is tested on a fresh ring that has its own armed alarm, by sending the DISMISS
        // action to that service.
        val dismissed = ring().withIntent(Intent(context, ToolboxRingService::class.java).setAction("com.dalrerex.scheduleapp.toolbox.action.DISMISS"))
        dismissed.startCommand(0, 3)
        assertTrue(shadowOf(dismissed.get()).isForegroundStopped)
        // The count stays at 1: dismissing adds no further alarm beyond the earlier snooze.
        assertEquals(1, ToolboxFixtures.scheduledAlarms().count { it.triggerAtTime - before > 120_000L })
    }

    @Test
    fun aRingingAlarmOutlastsItsStatusSnoozeAndAnotherDatesPlainReminder() {
        val controller = ring()
        // The status-bar notice posted by the ring. Its actions[1] is its snooze.
        val status = notifications.allNotifications.single { it.channelId == "toolbox_status_bar" }
        controller.withIntent(shadowOf(status.actions[1].actionIntent).savedIntent).startCommand(0, 2)
        // A plain reminder for the day after tomorrow, sent to the service while the alarm is
        // still ringing.
        controller.withIntent(armed(ToolboxFixtures.today.plusDays(2).toString(), alarm = false)).startCommand(0, 3)

        val service = shadowOf(controller.get())
        assertFalse(service.isStoppedBySelf)
        assertFalse(service.isForegroundStopped)
        // Neither the status snooze nor the plain reminder stops the ring. The service stays in
        // the foreground on id 4301 (toolbox_alarms), and the plain reminder is posted separately
        // as 4302 (toolbox_notifications).
        assertEquals(4301, service.lastForegroundNotificationId)
        assertEquals("toolbox_alarms", notifications.getNotification(4301).channelId)
        assertEquals("toolbox_notifications", notifications.getNotification(4302).channelId)
    }

    @Test
    fun aPlainReminderOutlivesItsServiceUntilItsDismiss() {
        val service = ring(armed(alarm = false)).get()
        // A plain reminder stops its service and leaves its notification detached, so the
        // notification stays posted after the service is gone.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
        // actions[0] of the plain notification is its dismiss. Sent into a new service instance,
        // it removes notification 4302.
        ring(shadowOf(notifications.getNotification(4302).actions[0].actionIntent).savedIntent)
        assertNull(notifications.getNotification(4302))
    }

    @Test
    fun ringScreenRelaysDismissAndChecksOpenTheToolboxTab() {
        // The ring screen's Dismiss does not stop anything itself. It starts the service with the
        // DISMISS action and then finishes.
        ActivityScenario.launch<ToolboxRingActivity>(ToolboxRingActivity.intentFor(context, date)).use { scenario ->
            rule.onNodeWithText("Dismiss").performClick()
            scenario.onActivity { activity ->
                assertEquals("com.dalrerex.scheduleapp.toolbox.action.DISMISS", shadowOf(activity).nextStartedService.action)
                assertTrue(activity.isFinishing)
            }
        }
        // The escalation variant shows an overdue title and offers no snooze. Its checked button
        // opens MainActivity with the stop-ring flag.
        ActivityScenario.launch<ToolboxRingActivity>(ToolboxRingActivity.intentFor(context, date, isEscalation = true)).use { scenario ->
            rule.onNodeWithText("Toolbox check overdue").assertExists()
            rule.onNodeWithText("Snooze 9 min").assertDoesNotExist()
            rule.onNodeWithText("Checked – open Toolbox").performClick()
            scenario.onActivity { activity ->
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(MainActivity::class.java.name, opened.component!!.className)
                assertTrue(opened.getBooleanExtra("stop_ring_on_open", false))
            }
        }
    }

    @Test
    fun bootRearmsStoredRemindersThatAreStillAhead() {
        // 86,400,000 ms puts this reminder one day ahead.
        val tomorrow = ToolboxReminder(date, System.currentTimeMillis() + 86_400_000L, toolboxRequestCodeForDate(date))
        val yesterday = ToolboxFixtures.today.minusDays(1).toString()
        // Writes the reminder set to the file the boot path rearms from: one entry a day ahead and
        // one a day past.
        FileToolboxReminderSetStore(File(ToolboxFixtures.filesDir, "toolbox_reminder_set.json")).set(
            ToolboxReminderSet(
                revisionId = "rev-1",
                employeeId = "emp-1",
                reminders = mapOf(
                    date to tomorrow,
                    yesterday to ToolboxReminder(yesterday, System.currentTimeMillis() - 86_400_000L, toolboxRequestCodeForDate(yesterday)),
                ),
            ),
        )

        // The boot broadcast is addressed to this package only, so only the app's own receiver
        // gets it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        // Running the main looper delivers the broadcast. The poll that follows, up to 10 s in 50
        // ms steps, lets the rearm finish after delivery.
        ShadowLooper.idleMainLooper()
        val deadline = System.currentTimeMillis() + 10_000
        while (ToolboxFixtures.scheduledAlarms().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)

        // single fails if yesterday's past reminder was armed too. Only the one still ahead is
        // rearmed, at its stored fire time.
        val armed = ToolboxFixtures.scheduledAlarms().single { shadowOf(it.operation).savedIntent.component?.className == ToolboxRingService::class.java.name }
        assertEquals(tomorrow.fireAtEpochMillis, armed.triggerAtTime)
    }
}
