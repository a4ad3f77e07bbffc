/*
 * Storage contract for reading and replacing the saved dual-month preferences as a whole.
 */
package com.dalrerex.scheduleapp.data.dualmonth

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthPreferences

interface DualMonthPreferencesStore {
    fun get(): DualMonthPreferences
    fun set(preferences: DualMonthPreferences)
}
