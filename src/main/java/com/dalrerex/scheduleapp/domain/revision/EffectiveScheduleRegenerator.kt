package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore

/**
 * Single owner of the effective-schedule regeneration rule.
 * Rebuilds the effective snapshot from the approved schedule of the
 * active revision and writes it back to [EffectiveScheduleStore].
 * Returns false, leaving the store untouched, when the approved schedule
 * cannot be loaded.
 */
object EffectiveScheduleRegenerator {

    fun regenerate(
        activeSchedule: ActiveSchedule,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        effectiveScheduleStore: EffectiveScheduleStore,
    ): Boolean {
        val result = ApprovedScheduleLoader.load(activeSchedule, revisionStore, overlayStore)
        // Any result other than Loaded stops here, so the store keeps its previous snapshot.
        if (result !is ApprovedScheduleLoadResult.Loaded) return false

        // Each day starts unedited: the effective value equals the accepted value and nothing is
        // deleted. Days are keyed by the date string, and if two cells share a date, associate
        // keeps the last.
        val snapshot = EffectiveSchedule(
            revisionId = activeSchedule.revisionId,
            employeeId = activeSchedule.employeeId,
            days = result.schedule.days.associate { cell ->
                cell.date.toString() to EffectiveDayValue(
                    date = cell.date.toString(),
                    confirmedValue = cell.acceptedValue,
                    effectiveValue = cell.acceptedValue,
                    edited = false,
                )
            },
        )
        effectiveScheduleStore.set(snapshot)
        return true
    }
}
