@file:JvmName("ToolboxRingServiceKt")

package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import java.io.File

/**
 * A new store is built on each call, over a file in the app's private files directory.
 */
internal fun preferencesStore(context: Context): FileToolboxPreferencesStore =
    FileToolboxPreferencesStore(File(context.filesDir, "toolbox_preferences.json"))

/**
 * Checked dates are the keys of the checks map read from this file.
 */
internal fun confirmedCheckStore(context: Context): FileToolboxConfirmedCheckStore =
    FileToolboxConfirmedCheckStore(File(context.filesDir, "toolbox_confirmed_checks.json"))
