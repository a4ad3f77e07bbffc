package com.dalrerex.scheduleapp.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What a pairing QR code carries: the server origin and a one-time pairing code. */
data class PairingPayload(
    val baseUrl: ServerBaseUrl,
    val pairingCode: String,
)

sealed interface PairingPayloadResult {
    data class Valid(val payload: PairingPayload) : PairingPayloadResult
    data object Invalid : PairingPayloadResult
}

/**
 * Reads the text of a pairing QR code, a JSON object:
 * `{"base_url":"https://host[:port]","pairing_code":"..."}`.
 */
object PairingPayloadCodec {
    @Serializable
    private data class Wire(
        val base_url: String,
        val pairing_code: String,
    )

    private val json = Json { ignoreUnknownKeys = true }

    fun decode(rawText: String): PairingPayloadResult {
        val wire = runCatching { json.decodeFromString<Wire>(rawText.trim()) }.getOrNull()
            ?: return PairingPayloadResult.Invalid
        val baseUrl = ServerBaseUrl.parse(wire.base_url) ?: return PairingPayloadResult.Invalid
        val code = wire.pairing_code.trim()
        if (code.isEmpty()) return PairingPayloadResult.Invalid
        return PairingPayloadResult.Valid(PairingPayload(baseUrl, code))
    }
}
