package com.dalrerex.scheduleapp.domain.toolbox

import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The cleanup/retention policy as a pure cutoff. */
object ToolboxCleanup {
    /** Cutoff epoch-millis: now minus [retentionDays] days. */
    fun cutoffEpochMillis(retentionDays: Int, clock: Clock = Clock.systemDefaultZone()): Long =
        Instant.now(clock).minus(retentionDays.toLong(), ChronoUnit.DAYS).toEpochMilli()
}
