/*
 * Declares a contract for loading and saving the update-check preferences as one whole object.
 */
package com.dalrerex.scheduleapp.data.versioncheck

/** Reads and persists [VersionCheckPreferences]. */
interface VersionCheckPreferencesStore {
    fun get(): VersionCheckPreferences
    fun set(preferences: VersionCheckPreferences)
}
