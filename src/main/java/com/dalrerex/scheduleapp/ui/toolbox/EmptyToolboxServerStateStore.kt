package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStateStore
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState

/**
 * Stateless store: get returns a fresh default ToolboxServerState each call, and set and clear do nothing.
 */
internal object EmptyToolboxServerStateStore : ToolboxServerStateStore {
    override fun get(): ToolboxServerState = ToolboxServerState()
    override fun set(state: ToolboxServerState) = Unit
    override fun clear() = Unit
}
