/*
 * Orders reminders by ascending date; equal dates compare as zero, so a stable sort keeps their
 * order.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminder

private class ToolboxReminderDateComparator : Comparator<ToolboxReminder> {
    override fun compare(a: ToolboxReminder, b: ToolboxReminder): Int =
        compareValues(a.date, b.date)
}
