package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState

/** Persistence for the server-backed toolbox history of the saved mechanic. */
interface ToolboxServerStateStore {
    /** Never null: with nothing stored the default [ToolboxServerState] is returned. */
    fun get(): ToolboxServerState
    fun set(state: ToolboxServerState)
    /** Drops the stored state, so [get] returns the default again. */
    fun clear()
}
