/*
 * Either no local revisions, or a list of per-revision statuses.
 */
package com.dalrerex.scheduleapp.domain.revision

sealed interface MyPdfsStatus {
    data object NoLocalRevisions : MyPdfsStatus
    data class Revisions(val items: List<MyPdfsRevisionStatus>) : MyPdfsStatus
}
