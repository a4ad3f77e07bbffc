/*
 * Seeds the file stores that the widgets read, then checks that WidgetDataSource reads them back.
 * The stores are the active schedule, effective days, alarm set and alarm preferences, all in the
 * app's files directory, and seeding runs before each test. The checks cover the effective day
 * value, the next shift date, the tracked shift, an alarm's request code and whether a date's
 * alarm counts as armed. Dates are relative to the real current day, so tomorrow is always the
 * next shift.
 */
package com.dalrerex.scheduleapp.widgets

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.widget.WidgetDataSource
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The widgets read the stored roster and alarms through [WidgetDataSource]. */
@RunWith(RobolectricTestRunner::class)
class WidgetDataSourceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    private val tomorrow = today.plusDays(1)

    @Before
    fun storeRosterAndAlarm() {
        val dir = context.filesDir
        // today.toString().take(7) is the yyyy-MM of the current month; for example, 2026-03-10
        // gives 2026-03.
        FileActiveScheduleStore(File(dir, "active_schedule")).set(
            ActiveSchedule("rev1", null, "json", "emp1", "Ann", today.toString().take(7), 1L, ActivationSource.USER_REVIEWED),
        )
        // Today gets an empty value and tomorrow gets D, so tomorrow is the first date with a
        // shift.
        val days = mapOf(today to "", tomorrow to "D").entries.associate { (date, value) ->
            date.toString() to EffectiveDayValue(date.toString(), value, value, edited = false)
        }
        FileEffectiveScheduleStore(File(dir, "effective_schedule")).set(EffectiveSchedule("rev1", "emp1", days))
        // 05:00 tomorrow in the JVM's default zone, as epoch milliseconds.
        val fireAt = tomorrow.atTime(5, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        FileAlarmSetStore(File(dir, "alarm_set")).set(
            AlarmSet("rev1", "emp1", mapOf(tomorrow.toString() to ScheduledAlarm(tomorrow.toString(), ShiftType.DAY, fireAt, 7))),
        )
        FileAlarmPreferencesStore(File(dir, "alarm_preferences.json")).set(
            AlarmPreferences(dayOffsetMinutes = 60, nightOffsetMinutes = 60, dayConfigured = true, gateUnlocked = true),
        )
    }

    @Test
    fun readsTheStoredRosterNextShiftAndArmedAlarm() {
        assertEquals("D", WidgetDataSource.combinedEffectiveDays(context)[tomorrow.toString()]!!.effectiveValue)
        val state = WidgetDataSource.trackedShiftState(context)
        assertEquals(tomorrow.toString(), state.nextDate)
        // Only today (empty) and tomorrow are stored, so there is no earlier shift for the state
        // to track.
        assertNull(state.tracked)
        assertEquals(7, WidgetDataSource.combinedAlarms(context)[tomorrow.toString()]!!.requestCode)
        // Armed only where an alarm is stored for the date: tomorrow has one and today has none.
        assertTrue(WidgetDataSource.isAlarmArmed(context, tomorrow.toString()))
        assertFalse(WidgetDataSource.isAlarmArmed(context, today.toString()))
    }
}
