package com.dalrerex.scheduleapp.domain.shift

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.rules.isBarePositiveNumber
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.domain.rules.timeOverrideSourceKey
import com.dalrerex.scheduleapp.domain.toolbox.DEFAULT_LUNCH_BREAK_MINUTES
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Resolves a code's shift kind and computes its start/end times from overrides + global anchors. */
object ShiftTimes {
    /** Shift kind + paid hours of a code, or null when it doesn't resolve to hours with a shift kind. */
    fun resolve(rawCode: String, dictionary: RulesDictionary): ResolvedShift? {
        // Codes that resolve to anything other than hours get no shift.
        val resolved = resolveCode(rawCode, dictionary) as? ResolvedValue.Hours ?: return null
        // Hours without a shift kind also give null, so the interval code never sees a null kind.
        val shiftType = resolved.shiftType ?: return null
        return ResolvedShift(shiftType = shiftType, hours = resolved.hours)
    }

    /** The code's interval: a numeric code's per-code `startOverride`/`endOverride`
     *  (`TimeOverride`), a named code's overrides from the rules dictionary (a linked alias
     *  falls back to its target's overrides), falling back to the global anchor for the start
     *  and defaulting the end to `start + hours + 30 min`. */
    fun resolveInterval(
        rawCode: String,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
    ): ShiftInterval? {
        val hours = resolve(rawCode, dictionary) ?: return null
        val trimmed = rawCode.trim()
        val startOverride: String?
        val endOverride: String?
        if (isBarePositiveNumber(trimmed)) {
            // Numeric overrides are keyed by the trimmed code, so " 8 " and "8" share one entry.
            val override = numericOverrides.overrides[trimmed]
            startOverride = override?.startOverride
            endOverride = override?.endOverride
        } else {
            val resolved = dictionaryTimeOverride(trimmed, dictionary)
            startOverride = resolved.first
            endOverride = resolved.second
        }
        // A missing or unparseable start override falls back to the anchor for the shift kind.
        val start = startOverride?.parseTimeOrNull()
            ?: LocalTime.parse(fallbackAnchors.forShiftType(hours.shiftType))
        val end = endOverride?.parseTimeOrNull()
            ?: start.plusMinutes((hours.hours * 60.0).toLong() + DEFAULT_LUNCH_BREAK_MINUTES)
        return ShiftInterval(hours.shiftType, start, end, hours.hours)
    }

    /** Start/end overrides of a named code; a linked alias uses its own overrides and falls back
     *  to those of its exact target. */
    private fun dictionaryTimeOverride(trimmed: String, dictionary: RulesDictionary): Pair<String?, String?> {
        // A code with no override source key has no start or end override.
        val sourceKey = timeOverrideSourceKey(trimmed, dictionary) ?: return null to null
        return when (val rule = dictionary.rules[sourceKey]) {
            is StoredRule.Exact -> rule.startOverride to rule.endOverride
            is StoredRule.LinkedAlias -> {
                // Fallback applies only when the target is an exact rule; any other target leaves
                // the alias's own values, which may be null.
                val target = dictionary.rules[rule.targetCode] as? StoredRule.Exact
                (rule.startOverride ?: target?.startOverride) to (rule.endOverride ?: target?.endOverride)
            }
            null -> null to null
        }
    }

    /** Unparseable overrides return null like a missing one — a broken code fact
     *  must not crash the calendar render. */
    private fun String.parseTimeOrNull(): LocalTime? = try {
        // ISO clock text such as "06:00" or "06:00:30" parses.
        LocalTime.parse(this)
    } catch (_: Throwable) {
        null
    }

    /**
     * TRAINING yields null when no training anchor is passed.
     */
    fun anchorFor(shiftType: ShiftType, dayAnchor: LocalTime, nightAnchor: LocalTime, trAnchor: LocalTime? = null): LocalTime? = when (shiftType) {
        ShiftType.DAY -> dayAnchor
        ShiftType.NIGHT -> nightAnchor
        ShiftType.TRAINING -> trAnchor
    }

    /** Start instant of a `(day, anchor)` interval in the app zone (epoch millis). */
    fun startEpochMillis(date: LocalDate, anchor: LocalTime, zone: ZoneId): Long =
        date.atTime(anchor).atZone(zone).toInstant().toEpochMilli()

    /** End instant: the start `anchor` on `date`, advanced by paid `hours` (and an optional
     *  extra buffer), in the app zone (epoch millis). */
    fun endEpochMillis(date: LocalDate, anchor: LocalTime, hours: Double, zone: ZoneId, extraMinutes: Long = 0): Long =
        date.atTime(anchor).plusMinutes((hours * 60.0).toLong()).plusMinutes(extraMinutes)
            .atZone(zone).toInstant().toEpochMilli()

    /** End instant of a stored interval placed on the calendar, in the app zone (epoch millis).
     *  An end at or before the start rolls onto the following calendar day via [elapsedMinutes]. */
    fun intervalEndEpochMillis(date: LocalDate, interval: ShiftInterval, zone: ZoneId): Long =
        date.atTime(interval.start)
            .plusMinutes(elapsedMinutes(interval.start, interval.end))
            .atZone(zone).toInstant().toEpochMilli()

    /** Minutes from [start] to [end]: a later clock time is same-day (`end - start`); an
     *  identical one is exactly 24 h (`24*60`); an earlier one crosses midnight onto the next
     *  day (`end - start + 24*60`). */
    fun elapsedMinutes(start: LocalTime, end: LocalTime): Long {
        // Seconds and nanos are ignored, so elapsed time is counted in whole minutes.
        val startMin = start.hour * 60L + start.minute
        val endMin = end.hour * 60L + end.minute
        // For example, 22:00 (1320) to 06:30 (390) gives 390 - 1320 + 1440 = 510 min.
        return if (endMin > startMin) endMin - startMin else endMin - startMin + 24 * 60
    }

    /** Minutes left in [start]–[end] after the paid `hours`, or `null` when `hours` exceed the
     *  interval's elapsed duration. Exact equality (remaining = 0) counts as valid. */
    fun validateLunchMinutes(start: LocalTime, end: LocalTime, hours: Double): Long? {
        // For example, 06:00–15:00 is 540 min. With 8.5 h paid (510 min), 30 min remain.
        val remaining = elapsedMinutes(start, end) - (hours * 60.0).toLong()
        return if (remaining >= 0) remaining else null
    }
}
