package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary

import java.security.MessageDigest

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Default-valued fields still go into the JSON, so the hash covers them too and the canonical text
 * does not depend on which fields happen to hold their defaults.
 */
private val hashJson = Json { encodeDefaults = true }

/**
 * Hashes the inputs an alarm set is built from (the schedule, the rules dictionary, the alarm preferences,
 * the numeric overrides, the fallback anchors and the disabled dates) into a SHA-256 hex string. Maps and
 * sets are sorted first so the same inputs always give the same hash.
 */
fun computeAlarmSourceHash(
    effectiveSchedule: EffectiveSchedule?,
    dictionary: RulesDictionary,
    preferences: AlarmPreferences,
    numericOverrides: NumericTimeOverrides,
    fallbackAnchors: ShiftTypeAnchors,
    disabledDates: Set<String>,
): String {
    // Sorted copies make the JSON independent of map and set iteration order, so equal inputs
    // always give equal hashes.
    val normalizedEffective = effectiveSchedule?.copy(days = effectiveSchedule.days.toSortedMap())
    val normalizedDictionary = dictionary.copy(
        rules = dictionary.rules.toSortedMap(),
        undefinedCodes = dictionary.undefinedCodes.toSortedSet(),
    )
    val normalizedDisabledDates = disabledDates.sorted()
    val normalizedOverrides = numericOverrides.copy(
        overrides = numericOverrides.overrides.toSortedMap(),
        seenCodes = numericOverrides.seenCodes.toSortedSet(),
    )
    // Parts are joined in a fixed order with a space between them; reordering parts changes every
    // hash and so no longer matches stored source hashes.
    val canonical = buildString {
        append(hashJson.encodeToString(EffectiveSchedule.serializer().nullable, normalizedEffective))
        append(' ')
        append(hashJson.encodeToString(RulesDictionary.serializer(), normalizedDictionary))
        append(' ')
        append(hashJson.encodeToString(AlarmPreferences.serializer(), preferences))
        append(' ')
        append(hashJson.encodeToString(NumericTimeOverrides.serializer(), normalizedOverrides))
        append(' ')
        append(hashJson.encodeToString(ShiftTypeAnchors.serializer(), fallbackAnchors))
        append(' ')
        append(hashJson.encodeToString(ListSerializer(String.serializer()), normalizedDisabledDates))
    }
    // Kotlin's toByteArray encodes as UTF-8 by default.
    val bytes = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
    // Two lowercase hex digits per byte, so 32 digest bytes become 64 characters.
    return bytes.joinToString("") { "%02x".format(it) }
}
