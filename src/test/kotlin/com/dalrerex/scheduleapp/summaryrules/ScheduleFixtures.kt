/*
 * Writes a month's schedule to disk through the same stores the app uses, so a test starts from an
 * activated schedule. activate builds a manual revision from day-of-month codes and commits it
 * together with its review overlay. It then records the revision as the active schedule and
 * regenerates the effective copy from the committed revision and overlay. alarmSet reads back
 * whatever alarms are stored for that revision and employee. Every store sits in its own folder
 * under the application context's filesDir.
 */
package com.dalrerex.scheduleapp.summaryrules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.ManualRevisionCommitter
import com.dalrerex.scheduleapp.domain.revision.ManualScheduleBuilder
import java.io.File
import java.time.YearMonth

/** Stores a schedule the way the app does (manual revision + overlay + activation) under the app's filesDir. */
internal object ScheduleFixtures {
    /**
     * A getter rather than a stored value, so each access resolves against the current test's
     * application context.
     */
    val filesDir: File get() = ApplicationProvider.getApplicationContext<Context>().filesDir

    /**
     * Days of the month that are missing from values get an empty code, so a map with only a few
     * entries still yields a full month.
     */
    fun activate(
        period: YearMonth,
        values: Map<Int, String>,
        source: ActivationSource = ActivationSource.USER_REVIEWED,
        employeeId: String = "emp-1",
    ): ActiveSchedule {
        val revisionStore = FileRevisionStore(File(filesDir, "revision_store"))
        val overlayStore = FileReviewOverlayStore(File(filesDir, "review_overlay"))
        // Must run before the active record is built: the committed revision supplies the id and
        // JSON hash that the record points to.
        val revision = ManualRevisionCommitter.commit(
            revisionStore,
            overlayStore,
            ManualScheduleBuilder.Input(
                period = period.toString(),
                employeeId = employeeId,
                employeeDisplayName = "Alex Tamm",
                normRawValue = "",
                dayValues = (1..period.lengthOfMonth()).associate { period.atDay(it) to values[it].orEmpty() },
            ),
        )
        // There is no PDF hash because the schedule is built by hand, and the activation time is
        // simply zero.
        val active = ActiveSchedule(
            revisionId = revision.revisionId,
            pdfSha256 = null,
            jsonSha256 = revision.jsonSha256,
            employeeId = employeeId,
            employeeDisplayName = "Alex Tamm",
            period = period.toString(),
            activatedAtEpochMs = 0L,
            activationSource = source,
        )
        // Saved before regeneration. The regeneration step needs the revision and overlay that
        // commit wrote, so it cannot run earlier.
        FileActiveScheduleStore(File(filesDir, "active_schedule")).set(active)
        // As activation does: the effective (locally editable) copy of the schedule.
        EffectiveScheduleRegenerator.regenerate(
            active, revisionStore, overlayStore, FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
        )
        // Callers use the returned record's revision and employee ids to find the effective
        // schedule and the alarm set.
        return active
    }

    /**
     * Returns null when no alarm set is stored for this revision and employee pair.
     */
    fun alarmSet(active: ActiveSchedule): AlarmSet? =
        FileAlarmSetStore(File(filesDir, "alarm_set")).get(active.revisionId, active.employeeId)
}
