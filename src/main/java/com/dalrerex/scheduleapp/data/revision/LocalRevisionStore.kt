package com.dalrerex.scheduleapp.data.revision

import java.io.File

/**
 * App-private on-disk store for installed schedule revisions: the source PDF, the canonical
 * revision JSON, and the verification metadata.
 */
interface LocalRevisionStore {
    /** True when a revision with this id is installed. */
    fun isStored(revisionId: String): Boolean

    /** Create a staging area for downloading/verifying [revisionId]. */
    fun newStaging(revisionId: String): RevisionStagingArea

    /**
     * Promote a verified staging area to the installed revision.
     * [metadata] is stored alongside the files. Returns the stored revision record.
     */
    fun commit(staging: RevisionStagingArea, metadata: StoredRevision): StoredRevision

    /** Delete a staging area (failed/cancelled download). */
    fun discard(staging: RevisionStagingArea)

    /** Installed revision metadata, or null if not installed. */
    fun get(revisionId: String): StoredRevision?

    /** Installed revision source PDF, if present. */
    fun pdfFile(revisionId: String): File?

    /** Installed canonical revision JSON, if present. */
    fun jsonFile(revisionId: String): File?

    fun list(): List<StoredRevision>

    /** Remove an installed revision. */
    fun delete(revisionId: String)
}
