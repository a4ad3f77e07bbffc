/*
 * Names the revision a pending delete targets and whether that revision is active.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

data class PendingDelete(
    val revisionId: String,
    val isActive: Boolean,
)
