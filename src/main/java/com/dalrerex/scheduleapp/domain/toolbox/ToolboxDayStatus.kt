/*
 * Defines the per-day toolbox check states and maps a tracked shift row to one of them.
 */
package com.dalrerex.scheduleapp.domain.toolbox

enum class ToolboxDayStatus {
  NOT_TRACKED,
  NOT_APPLICABLE,
  NOT_DUE,
  OVERDUE_UNCONFIRMED,
  CONFIRMED,
  CONFIRMED_WITH_PHOTO
}

fun toolboxDayStatusForTrackedRow(row: TrackedShiftRow?): ToolboxDayStatus =
  when {
    row == null -> ToolboxDayStatus.NOT_APPLICABLE
    !row.confirmed -> ToolboxDayStatus.OVERDUE_UNCONFIRMED
    // A photo, or any non-null source other than the local button, counts as photo-confirmed,
    // because && binds tighter than ||.
    row.hasPhoto || row.source != null && row.source != ToolboxCheckSource.LOCAL_BUTTON ->
      ToolboxDayStatus.CONFIRMED_WITH_PHOTO
    else -> ToolboxDayStatus.CONFIRMED
  }
