/*
 * Declares the suspend calls for talking to a toolbox server: a probe with a mechanic ID, then a
 * history check or confirmation with credentials, each reporting stages through an optional
 * callback that defaults to doing nothing.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials

interface ToolboxServerClient {
    suspend fun probe(
        configuredUrl: String,
        mechanicId: String,
        onStage: (ToolboxServerStage) -> Unit = {},
    ): ToolboxServerProbeResult

    suspend fun checkHistory(
        configuredUrl: String,
        credentials: ToolboxCredentials,
        onStage: (ToolboxServerStage) -> Unit = {},
    ): ToolboxServerResult

    suspend fun confirm(
        configuredUrl: String,
        credentials: ToolboxCredentials,
        onStage: (ToolboxServerStage) -> Unit = {},
    ): ToolboxServerResult
}

/**
 * Yields null whenever ToolboxServerOrigin.parse rejects the input.
 */
fun normalizeToolboxServerOrigin(raw: String): String? = ToolboxServerOrigin.parse(raw)?.origin
