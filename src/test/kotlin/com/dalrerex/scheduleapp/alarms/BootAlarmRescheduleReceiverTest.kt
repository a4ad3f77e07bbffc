/*
 * Stores the alarm preferences and three alarms, sends BOOT_COMPLETED, and checks that only the
 * enabled future alarm is armed again with AlarmManager. alarm builds a day-shift ScheduledAlarm
 * whose request code comes from its date and whose fire time is offset from now.
 */
package com.dalrerex.scheduleapp.alarms

import android.content.Intent
import android.os.Looper
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.SeedAlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.requestCodeForDate
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootAlarmRescheduleReceiverTest {
    private fun alarm(offset: Long, fireInMillis: Long, enabled: Boolean = true) = ScheduledAlarm(
        date = day(offset),
        shiftType = ShiftType.DAY,
        fireAtEpochMillis = System.currentTimeMillis() + fireInMillis,
        requestCode = requestCodeForDate(day(offset)),
        enabled = enabled,
    )

    @Test
    fun bootCompletedRearmsStoredFutureAlarmsOnly() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val filesDir = appContext.filesDir
        // The preferences are marked unlocked and day-configured before the broadcast.
        FileAlarmPreferencesStore(File(filesDir, "alarm_preferences.json"))
            .set(SeedAlarmPreferences.build().copy(gateUnlocked = true, dayConfigured = true))
        // Tomorrow's alarm fires in one day (86_400_000 ms), yesterday's fired one day ago, and
        // day(2)'s fires in two days but is disabled.
        val alarms = listOf(alarm(1, 86_400_000L), alarm(-1, -86_400_000L), alarm(2, 172_800_000L, enabled = false))
        FileAlarmSetStore(File(filesDir, "alarm_set"))
            .set(AlarmSet(revisionId = "rev1", employeeId = "emp1", alarms = alarms.associateBy { it.date }))

        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Delivers the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver re-arms on its own thread.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls in 50 ms steps for up to 10 s and stops as soon as any shift alarm is armed.
        while (armedRequestCodes().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Exactly tomorrow's code must be armed. The past alarm and the disabled alarm stay
        // unarmed.
        assertEquals(setOf(requestCodeForDate(day(1))), armedRequestCodes())
    }
}
