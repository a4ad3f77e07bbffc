/*
 * Reads and replaces the stored toolbox preferences as one whole value.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxPreferences

interface ToolboxPreferencesStore {
    fun get(): ToolboxPreferences
    fun set(preferences: ToolboxPreferences)
}
