package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.json.Json

object ManifestParser {
    // Unknown keys are ignored; required fields must still be present.
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }

    /**
     * Never throws: any decoding failure, including a missing required field, becomes Malformed.
     */
    fun parse(text: String): ManifestParseResult =
        try {
            ManifestParseResult.Parsed(json.decodeFromString<RevisionManifestDto>(text))
        } catch (e: Throwable) {
            // The exception message can be null, so a fixed reason is used instead.
            ManifestParseResult.Malformed(e.message ?: "unparseable manifest")
        }
}
