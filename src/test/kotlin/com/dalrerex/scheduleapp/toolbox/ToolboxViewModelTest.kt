/*
 * Builds ToolboxViewModel over file stores in the fixtures' files directory, with a clock fixed at
 * 21:00 today, and calls onSet. It checks that the confirmation names tomorrow's 20:00 reminder
 * rather than today's, which has already passed. The expected text is produced by the same date
 * formatter in the same zone, so it matches exactly.
 */
package com.dalrerex.scheduleapp.toolbox

import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxReminderSetStore
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDateTime
import com.dalrerex.scheduleapp.ui.common.buildScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.ui.toolbox.ToolboxViewModel
import java.io.File
import java.time.Clock
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolboxViewModelTest {
    /**
     * Uses the system default zone, so the frozen clock, millis and formatToolboxDateTime all
     * agree.
     */
    private val zone = ZoneId.systemDefault()
    private val today = ToolboxFixtures.today
    /**
     * Epoch millis at a whole hour on the given day.
     */
    private fun millis(day: java.time.LocalDate, hour: Int) = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun setNamesTheFirstReminderStillAheadNotTodaysPastOne() {
        // Activates day shifts at offsets 0 and 1, so today's shift and tomorrow's each have a
        // reminder.
        ToolboxFixtures.activateDayShifts(0, 1)
        ToolboxFixtures.unlock()
        ToolboxFixtures.allowExactAlarms()
        val filesDir = ToolboxFixtures.filesDir
        // 21:00: today's day shift reminder (20:00) has gone by.
        val clock = Clock.fixed(java.time.Instant.ofEpochMilli(millis(today, 21)), zone)
        // The file names match those the other toolbox tests read, so the view model sees the
        // shifts the fixtures activated.
        val viewModel = ToolboxViewModel(
            preferencesStore = ToolboxFixtures.preferences,
            effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
            activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
            reminderSetStore = FileToolboxReminderSetStore(File(filesDir, "toolbox_reminder_set.json")),
            escalationSetStore = FileToolboxReminderSetStore(File(filesDir, "toolbox_escalation_set.json")),
            scheduleDataChangeTrigger = buildScheduleDataChangeTrigger(ToolboxFixtures.context),
            confirmedCheckStore = ToolboxFixtures.checks,
            numericTimeOverridesStore = FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json")),
            shiftTypeAnchorStore = FileShiftTypeAnchorStore(File(filesDir, "shift_type_anchors.json")),
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(filesDir, "dual_month_preferences.json")),
            clock = clock,
        )

        viewModel.onSet()

        // 20:00 tomorrow is the first reminder after 21:00 today, and the confirmation adds
        // "that's tomorrow" for it.
        assertEquals(
            "Reminder set for ${formatToolboxDateTime(millis(today.plusDays(1), 20), zone)} — that's tomorrow",
            viewModel.uiState.value.confirmation,
        )
    }
}
