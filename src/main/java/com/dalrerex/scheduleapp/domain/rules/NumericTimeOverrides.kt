package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

/**
 * Store for manual start/end overrides of bare-number codes (e.g. "4"),
 * kept apart from the rules dictionary.
 */
@Serializable
data class NumericTimeOverrides(
    val overrides: Map<String, TimeOverride> = emptyMap(),
    /** Bare-number codes recorded as seen. */
    val seenCodes: Set<String> = emptySet(),
)

/** Records [codes] as seen (union), returning the same instance when unchanged. */
fun NumericTimeOverrides.withCodesSeen(codes: Set<String>): NumericTimeOverrides {
    // Duplicates and already-seen codes add nothing; when all are known, no copy is made.
    val added = codes.filterNot { it in seenCodes }
    return if (added.isEmpty()) this else copy(seenCodes = seenCodes + added)
}

/**
 * Replaces any earlier override for the same code, both start and end.
 */
fun NumericTimeOverrides.withOverride(
    code: String,
    start: String?,
    end: String?,
): NumericTimeOverrides = copy(overrides = overrides + (code to TimeOverride(start, end)))

/**
 * Applies a manual start/end override for [code].
 *
 * - Bare positive number ("4"): goes to the numeric store ([NumericTimeOverrides]).
 * - Stored Exact rule: updated via [withExactTimeOverride].
 * - Stored LinkedAlias: updated via [withLinkedTimeOverride].
 *
 * Unknown non-numeric codes are left untouched.
 */
fun applyTimeOverride(
    code: String,
    dictionary: RulesDictionary,
    numericOverrides: NumericTimeOverrides,
    start: String,
    end: String,
): Pair<RulesDictionary, NumericTimeOverrides> = when {
    // Checked first, so a bare number goes to the numeric store even when the dictionary has a
    // rule for it.
    isBarePositiveNumber(code) ->
        dictionary to numericOverrides.withOverride(code, start, end)
    dictionary.rules[code] is StoredRule.Exact ->
        dictionary.withExactTimeOverride(code, start, end) to numericOverrides
    dictionary.rules[code] is StoredRule.LinkedAlias ->
        dictionary.withLinkedTimeOverride(code, start, end) to numericOverrides
    else -> dictionary to numericOverrides
}
