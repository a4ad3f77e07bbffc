package com.dalrerex.scheduleapp.data.revision

import com.dalrerex.scheduleapp.domain.revision.EmployeeReviewOverlay

/**
 * Persists per-employee [EmployeeReviewOverlay] keyed by `(revisionId, employeeId)`.
 */
interface ReviewOverlayStore {
    /** Employee ids that have a saved overlay for [revisionId]. */
    fun list(revisionId: String): List<String>

    /** The saved overlay, or null if none. */
    fun get(revisionId: String, employeeId: String): EmployeeReviewOverlay?

    fun save(overlay: EmployeeReviewOverlay)

    /** Remove the saved overlays for [revisionId]. */
    fun clear(revisionId: String)
}
