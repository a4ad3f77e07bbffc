/*
 * Arms alarms through the trigger from buildScheduleDataChangeTrigger and checks that it arms one
 * alarm per seeded day shift. After the active schedule is cleared, a second regenerate must
 * return no alarms, leave none in AlarmManager and empty the stored alarm set. The same trigger
 * and dictionary serve both calls, so the cleared store is the only difference between them.
 */
package com.dalrerex.scheduleapp.alarms

import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.SeedAlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.requestCodeForDate
import com.dalrerex.scheduleapp.ui.common.buildScheduleDataChangeTrigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScheduleDataChangeTriggerTest {
    @Test
    fun regenerateWithoutAnActiveScheduleWithdrawsEveryShiftAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val filesDir = appContext.filesDir
        // The preferences are marked unlocked and day-configured, as in the boot test.
        FileAlarmPreferencesStore(File(filesDir, "alarm_preferences.json"))
            .set(SeedAlarmPreferences.build().copy(gateUnlocked = true, dayConfigured = true))
        seedActiveSchedule(mapOf(day(1) to "D", day(2) to "D"))
        val trigger = buildScheduleDataChangeTrigger(appContext)
        // The rules dictionary is read once and passed to both regenerate calls.
        val dictionary = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")).get()

        // D on day(1) and day(2) yields those two dates' request codes.
        val armed = trigger.regenerate(dictionary).alarms.values.map { it.requestCode }.toSet()
        assertEquals(setOf(requestCodeForDate(day(1)), requestCodeForDate(day(2))), armed)
        // Both alarms are armed with the system, not only returned.
        assertEquals(2, armedRequestCodes().size)

        // Clearing every active schedule is the only change before the second regenerate.
        FileActiveScheduleStore(File(filesDir, "active_schedule")).clearAll()
        assertTrue(trigger.regenerate(dictionary).alarms.isEmpty())
        assertTrue(armedRequestCodes().isEmpty())
        assertTrue(FileAlarmSetStore(File(filesDir, "alarm_set")).getAll().isEmpty())
    }
}
