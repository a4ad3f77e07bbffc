/*
 * Reads and replaces the alarm preferences as one whole AlarmPreferences value.
 */
package com.dalrerex.scheduleapp.data.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences

interface AlarmPreferencesStore {
    fun get(): AlarmPreferences
    fun set(preferences: AlarmPreferences)
}
