/*
 * Extension functions that return edited copies of a RulesDictionary, with the function itself
 * left unchanged. Storing a rule also removes its code from the undefined set, so a code ends up
 * in at most one of the two. The cleanup passes and withUndefinedCodesAdded return the same
 * instance when nothing changes.
 */
package com.dalrerex.scheduleapp.domain.rules

/**
 * Replaces any existing rule for the code.
 */
fun RulesDictionary.withRule(code: String, rule: StoredRule): RulesDictionary =
    copy(
        rules = rules + (code to rule),
        undefinedCodes = undefinedCodes - code,
    )

fun RulesDictionary.withExactRule(
    code: String,
    value: RuleValue,
    shiftType: ShiftType?,
): RulesDictionary {
    // A value of Off clears the shift type and both time overrides. Any other value keeps the
    // overrides of an existing Exact rule. For example, replacing a 12-hour rule that has a start
    // override with Hours(10.0) keeps that start, while Off drops it. A LinkedAlias fails the
    // cast, so its overrides are not carried over.
    val isOff = value is RuleValue.Off
    val existing = rules[code] as? StoredRule.Exact
    val resolvedOverrideShiftType = if (isOff) null else shiftType
    val preservedStart = if (isOff || existing == null) null else existing.startOverride
    val preservedEnd = if (isOff || existing == null) null else existing.endOverride
    return withRule(
        code,
        StoredRule.Exact(
            value = value,
            shiftType = resolvedOverrideShiftType,
            startOverride = preservedStart,
            endOverride = preservedEnd,
        ),
    )
}

fun RulesDictionary.withExactTimeOverride(
    code: String,
    start: String?,
    end: String?,
): RulesDictionary {
    // Codes that are missing or not Exact leave the dictionary unchanged.
    val existing = rules[code] as? StoredRule.Exact ?: return this
    return withRule(
        code,
        existing.copy(
            startOverride = start,
            endOverride = end,
        ),
    )
}

fun RulesDictionary.withLinkedTimeOverride(
    code: String,
    start: String?,
    end: String?,
): RulesDictionary {
    // Only LinkedAlias rules can take overrides here; anything else is returned untouched.
    val existing = rules[code] as? StoredRule.LinkedAlias ?: return this
    return withRule(
        code,
        existing.copy(
            startOverride = start,
            endOverride = end,
        ),
    )
}

fun RulesDictionary.withUndefinedCodesAdded(codes: Set<String>): RulesDictionary {
    // Skips codes that already have a rule or are already listed.
    val toAdd = codes.filter { code -> code !in rules && code !in undefinedCodes }
    return if (toAdd.isEmpty()) this else copy(undefinedCodes = undefinedCodes + toAdd)
}

fun RulesDictionary.withoutBareNumericEntries(): RulesDictionary {
    val cleanedRules = rules.filterKeys { code -> !isBarePositiveNumber(code) }
    val cleanedUndefined = undefinedCodes.filterNot { code -> isBarePositiveNumber(code) }.toSet()
    // Equal sizes mean the filter removed nothing, so no copy is made.
    return if (cleanedRules.size == rules.size && cleanedUndefined.size == undefinedCodes.size) {
        this
    } else {
        copy(
            rules = cleanedRules,
            undefinedCodes = cleanedUndefined,
        )
    }
}

fun RulesDictionary.withoutFixedOffEntries(): RulesDictionary {
    val cleanedRules = rules.filterKeys { code -> code !in FIXED_OFF_CODES }
    val cleanedUndefined = undefinedCodes.filterNot { code -> code in FIXED_OFF_CODES }.toSet()
    return if (cleanedRules.size == rules.size && cleanedUndefined.size == undefinedCodes.size) {
        this
    } else {
        copy(
            rules = cleanedRules,
            undefinedCodes = cleanedUndefined,
        )
    }
}
