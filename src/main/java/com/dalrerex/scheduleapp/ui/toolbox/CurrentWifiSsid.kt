/*
 * Reads the connected Wi-Fi name through WifiManager. Every failure path returns an empty string,
 * so callers can compare the result without a null check.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The SSID of the connected Wi-Fi network without the platform's surrounding quotes, or "" when
 * there is none or the platform hides it.
 */
internal fun currentWifiSsid(context: Context): String {
    val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java) ?: return ""
    @Suppress("DEPRECATION")
    val raw = wifiManager.connectionInfo?.ssid ?: return ""
    // The platform reports UNKNOWN_SSID when the name is withheld, and that case is treated the
    // same as having no network.
    if (raw == WifiManager.UNKNOWN_SSID) return ""
    // A quoted name such as "\"Home\"" becomes Home. Names without surrounding quotes pass through
    // unchanged.
    return raw.removeSurrounding("\"")
}
