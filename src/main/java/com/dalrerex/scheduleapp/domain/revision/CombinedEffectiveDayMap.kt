package com.dalrerex.scheduleapp.domain.revision

/**
 * Derives a single combined date → [EffectiveDayValue] map from several [EffectiveSchedule] read models.
 *
 * Thin wrapper over the generic [CombinedDateKeyedMap] (first-wins, `putIfAbsent` in input order).
 */
object CombinedEffectiveDayMap {
    /**
     * Merges each schedule's resolved-day map. Caveat: if two schedules have different resolved values for the
     * same date, this silently keeps the first in input order rather than surfacing the disagreement.
     */
    fun merge(schedules: List<EffectiveSchedule>): Map<String, EffectiveDayValue> =
        CombinedDateKeyedMap.merge(schedules.map { it.days })
}
