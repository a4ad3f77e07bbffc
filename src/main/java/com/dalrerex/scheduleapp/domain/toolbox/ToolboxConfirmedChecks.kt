/*
 * Serializable string-keyed map of confirmed checks, which is empty when the field is absent.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxConfirmedChecks(
    val checks: Map<String, ToolboxConfirmedCheck> = emptyMap()
)
