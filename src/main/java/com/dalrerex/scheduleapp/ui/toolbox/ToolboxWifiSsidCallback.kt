/*
 * Keeps a shared Compose state holding the current Wi-Fi SSID in step with the network. Each time
 * a network becomes available, changes capabilities or is lost, it re-reads the SSID through
 * currentWifiSsid and writes the result into the MutableState.
 */
package com.dalrerex.scheduleapp.ui.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

internal class ToolboxWifiSsidCallback(
  private val appContext: Context,
  private val ssid: MutableState<String>,
) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    ssid.value = currentWifiSsid(appContext)
  }

  override fun onCapabilitiesChanged(
    network: Network,
    networkCapabilities: NetworkCapabilities,
  ) {
    ssid.value = currentWifiSsid(appContext)
  }

  /**
   * On loss the value is re-read rather than cleared, so the state holds whatever currentWifiSsid
   * reports at that moment.
   */
  override fun onLost(network: Network) {
    ssid.value = currentWifiSsid(appContext)
  }
}
