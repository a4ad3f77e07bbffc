/*
 * Declares the read/write contract for salary preferences, without fixing where they are kept.
 */
package com.dalrerex.scheduleapp.data.salary

import com.dalrerex.scheduleapp.domain.salary.SalaryPreferences

/** Store for salary preferences. */
interface SalaryPreferencesStore {
    fun get(): SalaryPreferences
    fun set(preferences: SalaryPreferences)
}
