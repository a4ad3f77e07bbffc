package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.data.remote.KeystoreTokenStore
import com.dalrerex.scheduleapp.data.remote.PairedServer

/** Reads the paired server from the keystore-backed token store. */
internal suspend fun readPairedServer(
    appContext: Context
): PairedServer? = KeystoreTokenStore(context = appContext).read()
