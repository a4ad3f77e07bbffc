/*
 * Serialises the mapping inputs to JSON, joins them with newlines and hashes the text into a
 * lowercase hex string. A change in any input's encoded form changes the result.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import java.security.MessageDigest
import java.time.ZoneId
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Server-ajaloo päeva mappimist mõjutavate sisendite SHA-256 räsi.
 */
object ToolboxServerMappingContext {
    /**
     * With encodeDefaults, fields left at their default values still appear in the payload and so
     * affect the hash.
     */
    private val json = Json { encodeDefaults = true }

    fun signature(
        activeSchedules: List<EffectiveSchedule>,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        scheduleZone: ZoneId,
    ): String {
        val payload = buildString {
            append(json.encodeToString(activeSchedules))
            append('\n')
            append(json.encodeToString(dictionary))
            append('\n')
            append(json.encodeToString(numericOverrides))
            append('\n')
            append(json.encodeToString(fallbackAnchors))
            append('\n')
            append(scheduleZone.id)
        }
        // Kotlin's toByteArray encodes as UTF-8 by default.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
        // Masking with 0xFF maps each signed byte to 0..255, which prints as two hex digits,
        // giving 64 characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
