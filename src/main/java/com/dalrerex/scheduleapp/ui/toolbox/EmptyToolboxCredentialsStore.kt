/*
 * Credentials store that holds nothing: read always returns null, and save and clear discard their
 * input with no effect.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import com.dalrerex.scheduleapp.data.toolbox.ToolboxCredentialsStore
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials

internal object EmptyToolboxCredentialsStore : ToolboxCredentialsStore {
    override fun read(): ToolboxCredentials? = null
    override fun save(credentials: ToolboxCredentials) = Unit
    override fun clear() = Unit
}
