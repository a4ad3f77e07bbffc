/*
 * Declares reading and writing of the toolbox network settings.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings

interface ToolboxNetworkSettingsStore {
    fun get(): ToolboxNetworkSettings
    fun set(settings: ToolboxNetworkSettings)
}
