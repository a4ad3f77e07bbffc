package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore

/**
 * Resolves an employee's approved schedule for a given activation from **already-staged local data** — the
 * prepared-data JSON file in [LocalRevisionStore] plus the review overlay's per-cell resolutions in
 * [ReviewOverlayStore]. Every cell (and NORM) is required to already have an overlay resolution — a missing
 * resolution surfaces as [ApprovedScheduleLoadResult.IncompleteResolution], never silently falling back to the
 * import-time record.
 *
 * Pure Kotlin: takes already-open [LocalRevisionStore] and [ReviewOverlayStore] instances, no `Context`, no
 * Android dependency. Decoding goes through [PreparedDataParser].
 */
object ApprovedScheduleLoader {

    /**
     * Display name, period and activation source come from the activation record, not the prepared
     * file; only days and NORM come from the stored data.
     */
    fun load(
        activeSchedule: ActiveSchedule,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): ApprovedScheduleLoadResult {
        // This `when` covers the sealed class exhaustively, so any new CoreResolution subtype must
        // get a mapping here.
        return when (val core = resolve(activeSchedule.revisionId, activeSchedule.employeeId, revisionStore, overlayStore)) {
            // Activation points at a revision that isn't stored locally — distinct from a file that exists but
            // failed to read or parse.
            CoreResolution.RevisionNotStored -> ApprovedScheduleLoadResult.RevisionNotStored(activeSchedule)
            is CoreResolution.ReadError -> ApprovedScheduleLoadResult.ReadError(activeSchedule, core.reason)
            CoreResolution.EmployeeNotFound -> ApprovedScheduleLoadResult.EmployeeNotFound(activeSchedule)
            is CoreResolution.IncompleteResolution -> ApprovedScheduleLoadResult.IncompleteResolution(activeSchedule, core.reason)
            is CoreResolution.Loaded -> ApprovedScheduleLoadResult.Loaded(
                ApprovedSelectedEmployeeSchedule(
                    revisionId = activeSchedule.revisionId,
                    employeeId = activeSchedule.employeeId,
                    employeeDisplayName = activeSchedule.employeeDisplayName,
                    period = activeSchedule.period,
                    days = core.days,
                    normRawValue = core.normRawValue,
                    activationSource = activeSchedule.activationSource,
                ),
            )
        }
    }

    /**
     * Read-only completeness check — never produces a user-facing error; only answers whether the employee
     * resolves fully. Shares resolution logic with [load] so the two can't drift.
     */
    fun isComplete(
        revisionId: String,
        employeeId: String,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): Boolean = resolve(revisionId, employeeId, revisionStore, overlayStore) is CoreResolution.Loaded

    /**
     * Resolves and bundles the values needed at activation time. Null when the employee doesn't resolve.
     * A resolved zero-hour NORM is a successful snapshot — this reads [CoreResolution.Loaded]'s `normRawValue`
     * directly, so a NORM of `0.0` (or `"0"`) survives unchanged.
     */
    fun snapshotForActivation(
        revisionId: String,
        employeeId: String,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): ActivationSnapshot? {
        // Every failure kind collapses to null, and the specific reason is discarded.
        val core = resolve(revisionId, employeeId, revisionStore, overlayStore) as? CoreResolution.Loaded ?: return null
        return ActivationSnapshot(
            employeeDisplayName = core.employeeDisplayName,
            period = core.period,
            normRawValue = core.normRawValue,
        )
    }

    /**
     * Shared resolution core backing [load], [isComplete] and [snapshotForActivation]. Carries the specific
     * failure reason through [CoreResolution].
     *
     * [CoreResolution.RevisionNotStored] (revision file missing from local storage) is kept distinct from
     * [CoreResolution.ReadError] (file exists but could not be read or parsed).
     */
    private fun resolve(
        revisionId: String,
        employeeId: String,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): CoreResolution {
        // Checked before any read, so a missing file reports RevisionNotStored and never a
        // ReadError.
        val jsonFile = revisionStore.jsonFile(revisionId) ?: return CoreResolution.RevisionNotStored
        // Any exception thrown while reading becomes one fixed message; the exception itself is
        // dropped.
        val rawJson = runCatching { jsonFile.readText() }.getOrNull()
            ?: return CoreResolution.ReadError("The prepared schedule file could not be read.")
        val doc = when (val parsed = PreparedDataParser.parse(rawJson)) {
            is PreparedDataParseResult.Malformed -> return CoreResolution.ReadError(parsed.reason)
            is PreparedDataParseResult.Parsed -> parsed.schedule
        }

        // If employee_id appears more than once, only the first entry is used.
        val employee = doc.employees.firstOrNull { it.employee_id == employeeId } ?: return CoreResolution.EmployeeNotFound

        // A date-parse failure counts as incomplete resolution rather than a read error.
        val cells = parseEmployeeDayCells(employee).getOrElse {
            return CoreResolution.IncompleteResolution(it.message ?: "This employee's day-cell dates could not be parsed.")
        }

        val overlay = overlayStore.get(revisionId, employeeId)
            ?: return CoreResolution.IncompleteResolution(
                "No review overlay found for this employee — it may have been reset since activation.",
            )
        // `map` is inline, so the `return` exits resolve itself. The first cell without a
        // resolution aborts the whole load, and no partial day list is produced. Overlay keys must
        // match the date's `toString()` form exactly.
        val days = cells.map { cell ->
            val resolution = overlay.resolutions[cell.date.toString()]
                ?: return CoreResolution.IncompleteResolution(
                    "${cell.date} has no resolved value — the review may have been reset since activation.",
                )
            ApprovedDayCell(
                date = cell.date,
                dayOfMonth = cell.dayOfMonth,
                weekdayLabel = cell.weekdayLabel,
                acceptedValue = resolution.acceptedValue,
                provenance = resolution.provenance,
            )
        }
        // Checked after all days, so a missing day is reported before a missing NORM. NORM is
        // still required when the employee has no day cells.
        val normResolution = overlay.normResolution
            ?: return CoreResolution.IncompleteResolution("NORM has no resolved value — the review may have been reset since activation.")
        // Display name and period here come from the prepared file; only snapshotForActivation
        // uses them.
        return CoreResolution.Loaded(
            days = days,
            normRawValue = normResolution.acceptedValue,
            employeeDisplayName = employee.display_name_raw,
            period = doc.period,
        )
    }

    private sealed class CoreResolution {
        data object RevisionNotStored : CoreResolution()
        data class ReadError(val reason: String) : CoreResolution()
        data object EmployeeNotFound : CoreResolution()
        data class IncompleteResolution(val reason: String) : CoreResolution()
        data class Loaded(
            val days: List<ApprovedDayCell>,
            val normRawValue: String,
            val employeeDisplayName: String,
            val period: String,
        ) : CoreResolution()
    }
}

/**
 * Values resolved for an activation. `null` from [ApprovedScheduleLoader.snapshotForActivation] means the data
 * did not resolve; [normRawValue] is never `null`-coalesced — `0.0` is a real, resolved NORM.
 */
data class ActivationSnapshot(
    val employeeDisplayName: String,
    val period: String,
    val normRawValue: String,
)
