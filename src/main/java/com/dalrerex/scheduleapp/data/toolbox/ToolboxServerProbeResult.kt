/*
 * The result of a probe: either Ready, or a Failure that carries its kind and a message.
 */
package com.dalrerex.scheduleapp.data.toolbox

sealed interface ToolboxServerProbeResult {
    data object Ready : ToolboxServerProbeResult

    data class Failure(
        val kind: ToolboxServerFailureKind,
        val message: String,
    ) : ToolboxServerProbeResult
}
