/*
 * Checks the rule that decides whether an existing install counts as already configured for the
 * Alarms and Toolbox gates.
 */
package com.dalrerex.scheduleapp.shell

import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.alarms.SeedAlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.gate.AlarmsGateMigration
import com.dalrerex.scheduleapp.domain.gate.ToolboxGateMigration
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedCheck
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedChecks
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class GateMigrationTest {
    @Test
    fun onlyAnInstallSetUpBeforeTheGateCountsAsAlreadyConfigured() {
        // For Alarms, neither the seed preferences nor an alarm row with no alarms counts. Either
        // a true nightConfigured flag or one scheduled alarm is enough.
        val seed = SeedAlarmPreferences.build()
        val emptyRow = AlarmSet("r1", "e1")
        assertEquals(
            listOf(false, false, true, true),
            listOf(
                AlarmsGateMigration.detectAlreadyConfigured(seed, null),
                AlarmsGateMigration.detectAlreadyConfigured(seed, emptyRow),
                AlarmsGateMigration.detectAlreadyConfigured(seed.copy(nightConfigured = true), null),
                AlarmsGateMigration.detectAlreadyConfigured(seed, emptyRow.copy(alarms = mapOf("2026-12-01" to ALARM))),
            ),
        )
        // For Toolbox, default preferences with no confirmed checks do not count. Either
        // configured = true or a single confirmed check does.
        assertEquals(
            listOf(false, true, true),
            listOf(
                ToolboxGateMigration.detectAlreadyConfigured(ToolboxPreferences(), ToolboxConfirmedChecks()),
                ToolboxGateMigration.detectAlreadyConfigured(ToolboxPreferences(configured = true), ToolboxConfirmedChecks()),
                ToolboxGateMigration.detectAlreadyConfigured(ToolboxPreferences(), ToolboxConfirmedChecks(mapOf("2026-12-01" to CHECK))),
            ),
        )
    }
}

/**
 * These are minimal fixtures. Only their presence in the map matters to the migration checks, not
 * their values.
 */
private val ALARM = ScheduledAlarm("2026-12-01", ShiftType.DAY, 0L, 1)
private val CHECK = ToolboxConfirmedCheck("2026-12-01", 0L)
