/*
 * Shared helpers for the alarm tests: the application context, ISO dates relative to today,
 * seeding an active schedule through the file stores, and reading which shift alarms AlarmManager
 * holds. Tests seed with seedActiveSchedule, act on a screen, receiver or service, then compare
 * armedRequestCodes with requestCodeForDate of the expected days. Only alarms whose saved intent
 * targets AlarmRingService are counted, so other alarms do not affect those comparisons.
 */
package com.dalrerex.scheduleapp.alarms

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.alarms.AlarmRingService
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/**
 * A getter, so each use asks ApplicationProvider again rather than keeping a context from an
 * earlier test.
 */
internal val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Day [offset] days from today, as the ISO date the stores key by. */
internal fun day(offset: Long): String = LocalDate.now().plusDays(offset).toString()

/** Activates one schedule (revision "rev1", employee "emp1") whose effective days are [codes], through the real stores. */
internal fun seedActiveSchedule(codes: Map<String, String>) {
    // Writes into filesDir under active_schedule and effective_schedule, the names the other alarm
    // tests here also open.
    val filesDir = appContext.filesDir
    // The activation period is the current month as yyyy-MM.
    FileActiveScheduleStore(File(filesDir, "active_schedule")).set(
        ActiveSchedule(
            revisionId = "rev1",
            pdfSha256 = null,
            jsonSha256 = "json",
            employeeId = "emp1",
            employeeDisplayName = "Test Person",
            period = YearMonth.now().toString(),
            activatedAtEpochMs = 0L,
            activationSource = ActivationSource.USER_REVIEWED,
        ),
    )
    // Both value slots of each day get the same code, and edited is false. For example, day(1) to
    // "D" becomes EffectiveDayValue(day(1), "D", "D", edited = false).
    FileEffectiveScheduleStore(File(filesDir, "effective_schedule")).set(
        EffectiveSchedule(
            revisionId = "rev1",
            employeeId = "emp1",
            days = codes.mapValues { (date, code) -> EffectiveDayValue(date, code, code, edited = false) },
        ),
    )
}

/** Request codes of the shift alarms (those starting [AlarmRingService]) AlarmManager holds. */
internal fun armedRequestCodes(): Set<Int> =
    shadowOf(appContext.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
        .map { shadowOf(it.operation) }
        .filter { it.savedIntent.component?.className == AlarmRingService::class.java.name }
        .map { it.requestCode }
        .toSet()
