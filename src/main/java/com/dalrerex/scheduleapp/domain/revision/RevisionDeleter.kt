package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore

/**
 * Deleting a revision also retires every active slot that uses it.
 */
object RevisionDeleter {

    fun delete(
        revisionId: String,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
    ): RetiredSlot? {
        // Remove the stored revision and its overlay before retiring any
        // active slot that points at it.
        revisionStore.delete(revisionId)
        overlayStore.clear(revisionId)

        val all = activeScheduleStore.getAll()
        // Every active slot with this revision id is retired, but the result names only the first
        // of them. The result is null when none was active.
        val activeForThis = all.firstOrNull { it.revisionId == revisionId }
        if (activeForThis != null) {
            for (slot in all.filter { it.revisionId == revisionId }) {
                activeScheduleStore.clear(slot.revisionId, slot.employeeId)
                // The effective schedule for the same slot is cleared along with it.
                effectiveScheduleStore.clear(slot.revisionId, slot.employeeId)
            }
            return RetiredSlot(activeForThis.revisionId, activeForThis.employeeId)
        }
        return null
    }
}
