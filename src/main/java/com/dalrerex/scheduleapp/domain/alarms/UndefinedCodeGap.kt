package com.dalrerex.scheduleapp.domain.alarms

import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.resolveCode

/**
 * Represents a resolution gap found in the effective schedule.
 *
 * @property affectedDayCount Number of days with unresolved codes.
 * @property distinctCodes Set of unique codes that could not be resolved.
 */
data class UndefinedCodeGap(
    val affectedDayCount: Int,
    val distinctCodes: Set<String>
)

fun findUndefinedCodeGap(
    effectiveSchedule: EffectiveSchedule?,
    dictionary: RulesDictionary
): UndefinedCodeGap? {
    if (effectiveSchedule == null) return null

    // Codes are trimmed and blank days skipped. Days are counted individually but codes are
    // deduplicated: X, X, Y gives 3 days and {X, Y}.
    val undefinedCodes = effectiveSchedule.days.values
        .map { it.effectiveValue.trim() }
        .filter { it.isNotBlank() }
        .filter { resolveCode(it, dictionary) is ResolvedValue.Undefined }

    // A schedule with no undefined codes yields null, never an empty gap.
    if (undefinedCodes.isEmpty()) return null

    return UndefinedCodeGap(
        affectedDayCount = undefinedCodes.size,
        distinctCodes = undefinedCodes.toSet()
    )
}
