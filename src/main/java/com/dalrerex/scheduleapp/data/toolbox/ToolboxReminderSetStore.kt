package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxReminderSet

/**
 * Persistence for the user's reminder set.
 */
interface ToolboxReminderSetStore {
    /** Null when nothing is stored or after [clear]. */
    fun get(): ToolboxReminderSet?

    /** Replace the entire set. */
    fun set(reminderSet: ToolboxReminderSet)

    /** Clear the stored reminder set. */
    fun clear()
}
