/*
 * Tests the shift alarm path end to end. AndroidAlarmScheduler arms an alarm, its PendingIntent is
 * fired by hand, and the recorded service start is replayed into AlarmRingService. arm and fire
 * build that chain. tapAction feeds a notification button's saved intent back into the same
 * service controller. Together they let the tests check which notification shows, on which
 * channel, and what Dismiss and Snooze leave behind. Exact alarms are allowed before every test,
 * so scheduling is not refused.
 */
package com.dalrerex.scheduleapp.alarms

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.dalrerex.scheduleapp.data.alarms.AlarmRingActivity
import com.dalrerex.scheduleapp.data.alarms.AlarmRingService
import com.dalrerex.scheduleapp.data.alarms.AndroidAlarmScheduler
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.requestCodeForDate
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmRingServiceTest {
    /**
     * These are getters, so each use reads the shadow of the current system service instead of one
     * captured earlier.
     */
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)!!)
    private val alarmManager get() = shadowOf(appContext.getSystemService(AlarmManager::class.java)!!)

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Arms the day-shift alarm of [date], fires its PendingIntent and returns the service start it makes. */
    private fun arm(alarmEnabled: Boolean, notificationEnabled: Boolean, date: String = day(1)): Intent {
        // The fire time is one hour ahead (3_600_000 ms), so it is still in the future when armed.
        AndroidAlarmScheduler(appContext).schedule(
            ScheduledAlarm(
                date = date,
                shiftType = ShiftType.DAY,
                fireAtEpochMillis = System.currentTimeMillis() + 3_600_000L,
                requestCode = requestCodeForDate(date),
                alarmEnabled = alarmEnabled,
                notificationEnabled = notificationEnabled,
            ),
        )
        // Picks this date's alarm by request code and sends its operation. single() fails if no
        // alarm, or more than one, carries that code.
        alarmManager.scheduledAlarms.single { shadowOf(it.operation).requestCode == requestCodeForDate(date) }.operation!!.send()
        // Sending the PendingIntent only records a service start. Nothing runs until a
        // ServiceController replays it.
        val started = shadowOf(appContext as Application).nextStartedService
        assertEquals(AlarmRingService::class.java.name, started.component?.className)
        return started
    }

    /** Arms tomorrow's day-shift alarm, fires it and runs the service it starts. */
    private fun fire(alarmEnabled: Boolean, notificationEnabled: Boolean): ServiceController<AlarmRingService> =
        Robolectric.buildService(AlarmRingService::class.java, arm(alarmEnabled, notificationEnabled)).create().startCommand(0, 1)

    /**
     * Reads the intent behind button [index] of notification [notificationId] and delivers it to
     * the same running service as start id 2.
     */
    private fun ServiceController<AlarmRingService>.tapAction(notificationId: Int, index: Int) {
        val action = shadowOf(notifications.getNotification(notificationId).actions[index].actionIntent).savedIntent
        withIntent(action).startCommand(0, 2)
    }

    @Test
    fun firedAlarmRingsWithTheRingScreenAndDismissStopsIt() {
        val service = fire(alarmEnabled = true, notificationEnabled = false)
        // With the alarm enabled, the ring notification is posted as 4201 on shift_alarms, and its
        // full-screen intent targets AlarmRingActivity.
        val ring = notifications.getNotification(4201)
        assertEquals("shift_alarms", ring.channelId)
        assertEquals(
            AlarmRingActivity::class.java.name,
            shadowOf(ring.fullScreenIntent).savedIntent.component?.className,
        )
        // Action 0 is Dismiss, and it removes the ring notification.
        service.tapAction(4201, 0)
        assertNull(notifications.getNotification(4201))
    }

    @Test
    fun snoozeRearmsNineMinutesLater() {
        val service = fire(alarmEnabled = true, notificationEnabled = false)
        val before = System.currentTimeMillis()
        // Action 1 is Snooze.
        service.tapAction(4201, 1)
        assertNull(notifications.getNotification(4201))
        // The snooze alarm is expected under the date's request code plus 1_000_000.
        val snooze = alarmManager.scheduledAlarms.single { shadowOf(it.operation).requestCode == requestCodeForDate(day(1)) + 1_000_000 }
        // Nine minutes is 540_000 ms. The window of plus or minus 1 s absorbs the gap between
        // reading before and the service computing its trigger.
        assertTrue(snooze.triggerAtMs - before in 539_000L..541_000L)
    }

    @Test
    fun aRingingAlarmOutlastsAnotherDaysPlainReminder() {
        val service = fire(alarmEnabled = true, notificationEnabled = false)
        // A second start arrives for day(2) with only the reminder enabled, while tomorrow's alarm
        // is still ringing.
        service.withIntent(arm(alarmEnabled = false, notificationEnabled = true, date = day(2))).startCommand(0, 2)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The foreground notification stays 4201, and the reminder is posted separately as 4202.
        assertEquals(4201, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("shift_notifications", notifications.getNotification(4202).channelId)
    }

    @Test
    fun notificationOnlyModePostsAPlainReminderThatOutlivesTheService() {
        val service = fire(alarmEnabled = false, notificationEnabled = true)
        // With the alarm off, no ring notification appears at all.
        assertNull(notifications.getNotification(4201))
        assertEquals("shift_notifications", notifications.getNotification(4202).channelId)
        // The service stops itself at once; the reminder must not go with it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The reminder is not attached as the foreground notification, so it survives the service
        // stopping.
        assertFalse(shadowOf(service.get()).isLastForegroundNotificationAttached)
        // Its Dismiss reaches a fresh service instance and takes the reminder away.
        val dismiss = shadowOf(notifications.getNotification(4202).actions[0].actionIntent).savedIntent
        // A new controller, started with id 1, shows that Dismiss works without the earlier
        // service instance.
        Robolectric.buildService(AlarmRingService::class.java, dismiss).create().startCommand(0, 1)
        assertNull(notifications.getNotification(4202))
    }
}
