package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import java.io.File

/** Reads the update-check setting from the version-check preferences store. */
private suspend fun readCheckForUpdatesEnabled(
    appContext: Context
): Boolean = FileVersionCheckPreferencesStore(
    file = File(appContext.filesDir, "version_check_preferences.json")
).get().checkForUpdatesEnabled
