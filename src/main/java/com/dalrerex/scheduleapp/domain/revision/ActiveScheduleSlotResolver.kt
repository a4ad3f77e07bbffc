/*
 * Orders active schedules by their year-month period, takes the earliest as current and the second
 * as next, and fetches the effective schedule for each chosen slot.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import java.time.YearMonth

object ActiveScheduleSlotResolver {
    fun resolve(activeSchedules: List<ActiveSchedule>): ActiveScheduleSlots {
        if (activeSchedules.isEmpty()) return ActiveScheduleSlots(current = null, next = null)

        // The sort is stable, so equal or unparseable periods keep their input order; with three
        // schedules, the latest one is dropped.
        val sorted = activeSchedules.sortedBy { schedule -> periodOrFallback(schedule) }

        return ActiveScheduleSlots(
            current = sorted.first(),
            next = sorted.getOrNull(1),
        )
    }

    fun resolveEffectiveSchedules(
        activeScheduleStore: ActiveScheduleStore,
        effectiveScheduleStore: EffectiveScheduleStore,
    ): List<EffectiveSchedule> {
        val slots = resolve(activeScheduleStore.getAll())
        // Empty slots and store misses are skipped, so zero to two results come back.
        return listOfNotNull(slots.current, slots.next)
            .mapNotNull { schedule -> effectiveScheduleStore.get(schedule.revisionId, schedule.employeeId) }
    }

    // Unparseable periods fall back to year 0 so they sort before any real period.
    private fun periodOrFallback(schedule: ActiveSchedule): YearMonth =
        runCatching { YearMonth.parse(schedule.period) }.getOrNull() ?: YearMonth.of(0, 1)
}
