/*
 * Tests the reminder, escalation and tracked-shift logic in plain JVM tests against one fixed
 * four-day schedule in the Tallinn zone. Each test puts file-backed stores in a temporary folder
 * and passes them, with a map-backed alarm scheduler, to a regenerator or resolver. The clock is
 * frozen at a chosen local time. The test then inspects what was stored and what was armed.
 * Regenerating a second time with changed preferences shows that the same call both arms and
 * withdraws alarms.
 */
package com.dalrerex.scheduleapp.toolbox

import com.dalrerex.scheduleapp.data.toolbox.FileToolboxConfirmedCheckStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.SeedRulesDictionary
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPhase
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxAlarmScheduler
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedChecks
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxEscalationRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminderRegenerator
import com.dalrerex.scheduleapp.domain.toolbox.TrackedShiftResolver
import com.dalrerex.scheduleapp.domain.toolbox.toolboxRequestCodeForDate
import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ToolboxRemindersTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Every local time in these tests is read in this zone, and both at and millis convert through
     * it, so the frozen clock and the expected epoch millis always agree.
     */
    private val zone = ZoneId.of("Europe/Tallinn")
    /**
     * Freezes "now" at a local date-time such as "2025-03-04T12:00", so the code under test sees a
     * fixed instant.
     */
    private fun at(text: String): Clock = Clock.fixed(LocalDateTime.parse(text).atZone(zone).toInstant(), zone)
    private fun millis(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()

    // D is a 12 h day shift from the 08:00 anchor (ends 20:30), TR is training, N an 11.5 h night from 20:00.
    private val schedule = EffectiveSchedule(
        revisionId = "rev-1",
        employeeId = "emp-1",
        days = listOf("2025-03-03" to "D", "2025-03-04" to "D", "2025-03-05" to "TR", "2025-03-06" to "N")
            .associate { (date, code) -> date to EffectiveDayValue(date, code, code, edited = false) },
    )
    /**
     * With a 15 minute lead, a day shift ending 20:30 gets its reminder at 20:15. configured and
     * gateUnlocked are both true, so reminders are actually armed.
     */
    private val prefs = ToolboxPreferences(leadTimeMinutes = 15, configured = true, gateUnlocked = true)

    /**
     * Records armed reminders by request code. Scheduling the same code again replaces the entry,
     * cancel removes it, and isArmed reads the same map, so the map is exactly what is armed.
     */
    private class ArmedAlarms : ToolboxAlarmScheduler {
        val armed = mutableMapOf<Int, ToolboxReminder>()
        override fun schedule(reminder: ToolboxReminder) { armed[reminder.requestCode] = reminder }
        override fun cancel(requestCode: Int) { armed.remove(requestCode) }
        override fun isArmed(requestCode: Int) = requestCode in armed
    }

    /**
     * Runs the reminder regenerator with seed rules, empty overrides and empty anchors, at noon on
     * 2025-03-04, which is inside that day's D shift. Confirmed checks are read from the given
     * file.
     */
    private fun regenerate(store: FileToolboxReminderSetStore, alarms: ArmedAlarms, preferences: ToolboxPreferences, confirmed: File) =
        ToolboxReminderRegenerator.regenerate(
            listOf(schedule), SeedRulesDictionary.build(), NumericTimeOverrides(), ShiftTypeAnchors(), preferences, store, alarms,
            clock = at("2025-03-04T12:00"), confirmedCheckStore = FileToolboxConfirmedCheckStore(confirmed),
        )

    @Test
    fun remindersRingLeadTimeBeforeShiftEndExceptPastTrainingAndConfirmedDays() {
        val store = FileToolboxReminderSetStore(File(temp.root, "toolbox_reminder_set.json"))
        val confirmed = File(temp.root, "toolbox_confirmed_checks.json")
        // Marks the night of 2025-03-06 as already checked, with a timestamp of 0, before any
        // regeneration.
        FileToolboxConfirmedCheckStore(confirmed).recordChecked("2025-03-06", 0L)
        val alarms = ArmedAlarms()

        regenerate(store, alarms, prefs, confirmed)

        // The 03-03 reminder (20:15 on the 3rd) is before the clock, and 03-05 is training, so
        // only 03-04 and 03-06 are stored. The confirmed night is still kept in the set.
        assertEquals(setOf("2025-03-04", "2025-03-06"), store.get()!!.reminders.keys)
        // Only 03-04 is armed. The confirmed night is stored but never handed to the scheduler.
        assertEquals(setOf(toolboxRequestCodeForDate("2025-03-04")), alarms.armed.keys)
        // The 20:30 shift end minus the 15 minute lead gives 20:15.
        assertEquals(millis("2025-03-04T20:15"), alarms.armed.values.single().fireAtEpochMillis)
        // The night shift ends the next morning.
        assertEquals(millis("2025-03-07T07:45"), store.get()!!.reminders.getValue("2025-03-06").fireAtEpochMillis)

        // Turning the gate off cancels what was armed.
        regenerate(store, alarms, prefs.copy(gateUnlocked = false), confirmed)
        // With gateUnlocked false, the same regenerator cancels every code it armed, so the map
        // empties.
        assertTrue(alarms.armed.isEmpty())
    }

    @Test
    fun escalationsRingAtShiftEndOnlyWhileRecordsAreKept() {
        // Escalations keep their own set file, apart from the reminder set used above.
        val store = FileToolboxReminderSetStore(File(temp.root, "toolbox_escalation_set.json"))
        val alarms = ArmedAlarms()
        // Takes the same inputs as the reminder regenerator except the confirmed-check store. Its
        // result is null when records are disabled.
        fun escalate(preferences: ToolboxPreferences) = ToolboxEscalationRegenerator.regenerate(
            listOf(schedule), SeedRulesDictionary.build(), NumericTimeOverrides(), ShiftTypeAnchors(), preferences, store, alarms,
            clock = at("2025-03-04T12:00"),
        )

        escalate(prefs)
        // An escalation's request code is the day's reminder code minus 2,000,000, so it never
        // replaces the reminder alarm for that date.
        val escalation = alarms.armed.getValue(toolboxRequestCodeForDate("2025-03-04") - 2_000_000)
        // An escalation rings at the shift end itself, 20:30, with no lead time subtracted.
        assertEquals(millis("2025-03-04T20:30"), escalation.fireAtEpochMillis)
        assertTrue(escalation.isEscalation)
        // At noon on 03-04, exactly two escalations end up armed for this schedule.
        assertEquals(2, alarms.armed.size)

        // Turning records off makes the regenerator return null, cancel every escalation and clear
        // the stored set.
        assertNull(escalate(prefs.copy(recordsEnabled = false)))
        assertTrue(alarms.armed.isEmpty())
        assertNull(store.get())
    }

    @Test
    fun trackedShiftIsTheLastStartedWorkShiftAndTrainingOnlyCountsAsNext() {
        // Resolves the tracked shift with an empty set of confirmed checks, at the given local
        // time.
        fun resolve(now: String) = TrackedShiftResolver.resolve(
            listOf(schedule), SeedRulesDictionary.build(), NumericTimeOverrides(), ShiftTypeAnchors(), ToolboxConfirmedChecks(), at(now),
        )
        // At noon on 03-04 the D shift has started but not ended, so it is CURRENT. The next date
        // is the training day, 03-05.
        val during = resolve("2025-03-04T12:00")
        assertEquals("2025-03-04", during.tracked!!.date)
        assertEquals(ShiftPhase.CURRENT, during.trackedPhase)
        assertEquals("2025-03-05", during.nextDate)

        // At 10:00 on the training day, training never becomes tracked. The last started work
        // shift, 03-04, stays tracked as LAST with no end millis exposed, and next moves on to the
        // night of 03-06.
        val trainingDay = resolve("2025-03-05T10:00")
        assertEquals("2025-03-04", trainingDay.tracked!!.date)
        assertEquals(ShiftPhase.LAST, trainingDay.trackedPhase)
        assertNull(trainingDay.trackedShiftEndEpochMillis)
        assertEquals("2025-03-06", trainingDay.nextDate)
    }
}
