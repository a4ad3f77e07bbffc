/*
 * Builds one status row per stored revision, newest verification time first, for a read-only list.
 * load keeps only the active schedules that still load as Loaded, indexes them by revisionId, and
 * hands each revision its match, if any, to statusFor. statusFor reads the header first, and a
 * read error ends that row as Unreadable. Otherwise an active match gives ConfirmedActive, and
 * without one, the overlay employees whose activation snapshot resolves decide between
 * ConfirmedNotActive and NeedsConfirm.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.StoredRevision

/**
 * Read-only classification for My PDFs.
 */
object MyPdfsStatusLoader {
    fun load(
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
        activeScheduleStore: ActiveScheduleStore,
    ): MyPdfsStatus {
        // map keeps this order, so the rows come out newest first; an empty store returns
        // NoLocalRevisions before any active schedule is read.
        val revisions = revisionStore.list().sortedByDescending { it.verifiedAtEpochMs }
        if (revisions.isEmpty()) return MyPdfsStatus.NoLocalRevisions

        // Active entries that no longer load are dropped here, so their revisions fall through to
        // the overlay check instead of showing as active.
        val activeValid = activeScheduleStore.getAll().filter { active ->
            ApprovedScheduleLoader.load(active, revisionStore, overlayStore) is
                ApprovedScheduleLoadResult.Loaded
        }
        // associateBy keeps the last entry for a repeated revisionId, so at most one active
        // schedule is matched to each revision.
        val activeByRevision = activeValid.associateBy { it.revisionId }

        val rows = revisions.map { revision ->
            statusFor(revision, activeByRevision[revision.revisionId], revisionStore, overlayStore)
        }
        return MyPdfsStatus.Revisions(rows)
    }

    private fun statusFor(
        revision: StoredRevision,
        active: ActiveSchedule?,
        revisionStore: LocalRevisionStore,
        overlayStore: ReviewOverlayStore,
    ): MyPdfsRevisionStatus {
        // A revision without a pdfFilename is flagged as manually entered, and its verification
        // time is reported as the last saved time.
        val legacy = revision.pdfFilename == null
        val legacySince = if (legacy) revision.verifiedAtEpochMs else null
        // A header read error outranks every other state, even an active match; a loaded header
        // gets a pdfFilenameTag derived from the revision's filename.
        val header = when (val headerResult = ScheduleHeaderLoader.load(revision.revisionId, revisionStore)) {
            is ScheduleHeaderLoadResult.ReadError ->
                return MyPdfsRevisionStatus.Unreadable(
                    revisionId = revision.revisionId,
                    reason = headerResult.reason,
                    isManuallyEntered = legacy,
                    lastSavedAtEpochMs = legacySince,
                )
            is ScheduleHeaderLoadResult.Loaded -> headerResult.header.copy(
                pdfFilenameTag = pdfFilenameTag(revision.pdfFilename),
            )
        }

        if (active != null) {
            return MyPdfsRevisionStatus.ConfirmedActive(
                revisionId = revision.revisionId,
                header = header,
                employeeId = active.employeeId,
                employeeDisplayName = active.employeeDisplayName,
                isManuallyEntered = legacy,
                lastSavedAtEpochMs = legacySince,
            )
        }

        // An overlay employee counts as confirmed only when snapshotForActivation returns a
        // snapshot; a null result drops that employee.
        val confirmedOthers = overlayStore.list(revision.revisionId).mapNotNull { employeeId ->
            val snapshot = ApprovedScheduleLoader.snapshotForActivation(
                revisionId = revision.revisionId,
                employeeId = employeeId,
                revisionStore = revisionStore,
                overlayStore = overlayStore,
            ) ?: return@mapNotNull null
            ConfirmedEmployee(employeeId = employeeId, employeeDisplayName = snapshot.employeeDisplayName)
        }
        return if (confirmedOthers.isEmpty()) {
            MyPdfsRevisionStatus.NeedsConfirm(revision.revisionId, header, legacy, legacySince)
        } else {
            MyPdfsRevisionStatus.ConfirmedNotActive(
                revisionId = revision.revisionId,
                header = header,
                confirmedEmployees = confirmedOthers,
                isManuallyEntered = legacy,
                lastSavedAtEpochMs = legacySince,
            )
        }
    }
}
