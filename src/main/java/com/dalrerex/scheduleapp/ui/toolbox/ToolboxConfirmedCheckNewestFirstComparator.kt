/*
 * Orders confirmed checks newest first by passing b before a to compareValues on
 * confirmedAtEpochMillis; equal times compare as zero.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedCheck

private class ToolboxConfirmedCheckNewestFirstComparator : Comparator<ToolboxConfirmedCheck> {
    override fun compare(a: ToolboxConfirmedCheck, b: ToolboxConfirmedCheck): Int =
        compareValues(b.confirmedAtEpochMillis, a.confirmedAtEpochMillis)
}
