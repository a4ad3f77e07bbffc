/*
 * Serializable network requirements for toolbox access; isConfigured needs both fields to be
 * non-blank.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxNetworkSettings(
  val requiredSsid: String = "Hangar Guest",
  val requiredUrl: String = "https://toolbox.hangar.example"
) {
  val isConfigured: Boolean
    get() = requiredSsid.isNotBlank() && requiredUrl.isNotBlank()
}
