package com.dalrerex.scheduleapp.domain.rules

private val NUMERIC_SUFFIX_PREFIXES = listOf("TR", "TPP", "N", "TTP")

val WILDCARD_OFF_PREFIXES = listOf("ARR", "DEP", "ILL")

val FIXED_OFF_CODES = setOf("VAC", "V", "L", ".", "---", "+++")

val POSITIVE_NUMBER = Regex("""^\d+([.,]\d+)?$""")

/** True if [code] (after trimming) is a bare positive number such as 4 or 2.5. */
fun isBarePositiveNumber(code: String): Boolean =
    POSITIVE_NUMBER.matches(code.trim())

private fun numericSuffixRegex(prefix: String) =
    Regex("""^${Regex.escape(prefix)}\*(\d+(?:[.,]\d+)?)$""")

private fun String.toHoursOrNull(): Double? =
    replace(',', '.').toDoubleOrNull()

/**
 * Resolves a raw code string to a [ResolvedValue] by consulting [dictionary] and
 * applying the standard prefix/pattern heuristics.
 *
 * Resolution order (most to least specific):
 * 1. Empty / blank -> [ResolvedValue.Undefined]
 * 2. Fixed OFF codes (VAC, V, L, ., ---, +++) -> [ResolvedValue.Off]
 * 3. User-defined rule in [dictionary] (exact or linked alias)
 * 4. Numeric-suffix prefix (TR*, TPP*, N*, TTP*) -> [ResolvedValue.Hours]
 * 5. Wildcard-OFF prefix (ARR, DEP, ILL) -> [ResolvedValue.Off]
 * 6. Bare positive number -> [ResolvedValue.Hours] with [ShiftType.DAY]
 * 7. Anything else -> [ResolvedValue.Undefined]
 */
fun resolveCode(rawCode: String, dictionary: RulesDictionary): ResolvedValue {
    // Later lookups use the trimmed code, so " VAC " and "VAC" resolve alike.
    val code = rawCode.trim()

    if (code.isEmpty()) return ResolvedValue.Undefined

    // Checked before the dictionary, so a user rule can never redefine these codes.
    if (code in FIXED_OFF_CODES) return ResolvedValue.Off

    // User rules come before every pattern below, so a stored "TR*8" or "ARR1" wins over the
    // prefix heuristics.
    dictionary.rules[code]?.let { storedRule ->
        return when (storedRule) {
            is StoredRule.Exact -> storedRule.value.toResolvedValue(storedRule.shiftType)
            is StoredRule.LinkedAlias -> resolve(storedRule, dictionary)
        }
    }

    for (prefix in NUMERIC_SUFFIX_PREFIXES) {
        val match = numericSuffixRegex(prefix).matchEntire(code) ?: continue
        val hours = match.groupValues[1].toHoursOrNull()
            ?: return ResolvedValue.Undefined
        // Only an Exact rule stored under the bare prefix supplies the shift, e.g. "TR*7,5" gives
        // Hours(7.5, shift of "TR"), or a null shift when "TR" is absent or an alias.
        val prefixShift = (dictionary.rules[prefix] as? StoredRule.Exact)?.shiftType
        return ResolvedValue.Hours(hours, prefixShift)
    }

    // Prefix match only, so "ARRIVAL" and "DEP2" both resolve to Off.
    if (WILDCARD_OFF_PREFIXES.any { code.startsWith(it) }) return ResolvedValue.Off

    // Comma decimals are accepted: "2,5" gives Hours(2.5, DAY).
    if (POSITIVE_NUMBER.matchEntire(code) != null) {
        val hours = code.toHoursOrNull() ?: return ResolvedValue.Undefined
        return ResolvedValue.Hours(hours, ShiftType.DAY)
    }

    return ResolvedValue.Undefined
}

/**
 * Returns the stored-rule key a manual start/end override for [rawCode] should
 * target, or null when there is none to target:
 * - the code itself when [dictionary] has a rule for it,
 * - the prefix for a numeric-suffix code ("TR*8" targets "TR"),
 * - otherwise null (e.g. a bare number such as "8").
 */
fun timeOverrideSourceKey(rawCode: String, dictionary: RulesDictionary): String? {
    val code = rawCode.trim()
    // Mirrors the lookup order in resolveCode: a code with its own rule targets itself, not its
    // prefix.
    if (code in dictionary.rules) return code
    for (prefix in NUMERIC_SUFFIX_PREFIXES) {
        if (numericSuffixRegex(prefix).matchEntire(code) != null) return prefix
    }
    return null
}

private fun RuleValue.toResolvedValue(shiftType: ShiftType?): ResolvedValue = when (this) {
    is RuleValue.Off -> ResolvedValue.Off
    is RuleValue.Hours -> ResolvedValue.Hours(hours, shiftType)
}

private fun resolve(alias: StoredRule.LinkedAlias, dictionary: RulesDictionary): ResolvedValue {
    // Only one link is followed; a target that is itself an alias counts as missing.
    val target = dictionary.rules[alias.targetCode] as? StoredRule.Exact
    // The alias override wins over the target value; with neither, the code is Undefined.
    val effectiveValue = alias.override ?: target?.value
        ?: return ResolvedValue.Undefined
    val hours = when (effectiveValue) {
        is RuleValue.Off -> return ResolvedValue.Off
        is RuleValue.Hours -> effectiveValue.hours
    }
    val shiftType = alias.shiftTypeOverride ?: target?.shiftType
    return ResolvedValue.Hours(hours, shiftType)
}
