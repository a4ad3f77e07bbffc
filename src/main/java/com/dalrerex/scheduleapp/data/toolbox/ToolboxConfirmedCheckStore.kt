/*
 * Declares the store for confirmed toolbox checks, where each record is identified by a date
 * string and carries a confirmation time in epoch millis. Reconciling server entries is built only
 * on recordChecked, so implementations get it without extra code.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedChecks
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerEffectiveConfirmation

interface ToolboxConfirmedCheckStore {
    fun get(): ToolboxConfirmedChecks
    /**
     * Unless overridden, the local view is the same as get().
     */
    fun getLocal(): ToolboxConfirmedChecks = get()
    fun recordChecked(date: String, confirmedAtEpochMillis: Long)
    fun delete(date: String)
    fun attachPhoto(date: String, photoUri: String)
    fun purgeOlderThan(cutoffEpochMillis: Long)

    /**
     * Records every server confirmation that carries a usable timestamp;
     * entries without one are skipped.
     */
    fun reconcileFromServer(entries: List<ToolboxServerEffectiveConfirmation>) {
        entries.forEach { confirmation ->
            val serverTimestamp = confirmation.serverEntry.epochMillis() ?: return@forEach
            recordChecked(confirmation.shiftDate, serverTimestamp)
        }
    }
}
