/*
 * Works out one date's Toolbox Check status. When records are disabled it returns NOT_TRACKED at
 * once. Otherwise it builds the check records and takes the status from that date's record.
 * Failing that, any unconfirmed record on another date makes the result overdue. Only after that
 * does it read the date's schedule entry, where a DAY or NIGHT hours code gives NOT_DUE and
 * anything else gives NOT_APPLICABLE.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import java.time.Clock
import java.time.LocalDate

/**
 * Resolves the Toolbox Check status for a single date.
 */
object ToolboxStatusResolver {
    /**
     * The date parameter defaults from the clock, so passing only a clock makes "today" follow it;
     * the record builder gets the same clock.
     */
    fun statusFor(
        effectiveSchedule: EffectiveSchedule?,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        toolboxPreferences: ToolboxPreferences,
        confirmedChecks: ToolboxConfirmedChecks,
        clock: Clock = Clock.systemDefaultZone(),
        date: LocalDate = LocalDate.now(clock),
    ): ToolboxDayStatus {
        if (!toolboxPreferences.recordsEnabled) return ToolboxDayStatus.NOT_TRACKED

        // Record dates and schedule day keys are matched as LocalDate ISO text (year-month-day),
        // so both must use that form.
        val dateText = date.toString()

        // The check records are the source of truth for due/confirmed days.
        val due = ToolboxCheckRecordsBuilder.build(
            effectiveSchedule = effectiveSchedule,
            dictionary = dictionary,
            numericOverrides = numericOverrides,
            fallbackAnchors = fallbackAnchors,
            confirmedChecks = confirmedChecks,
            clock = clock,
        )
        // If several records share this date, only the first is used.
        val dueForToday = due.firstOrNull { it.date == dateText }
        if (dueForToday != null) {
            return when {
                // The unconfirmed case is tested first, so the photo flag only matters once a
                // record is confirmed.
                !dueForToday.confirmed             -> ToolboxDayStatus.OVERDUE_UNCONFIRMED
                dueForToday.hasPhoto               -> ToolboxDayStatus.CONFIRMED_WITH_PHOTO
                else                               -> ToolboxDayStatus.CONFIRMED
            }
        }

        // No record for this date: any unconfirmed record still marks the status as overdue.
        if (due.any { !it.confirmed }) return ToolboxDayStatus.OVERDUE_UNCONFIRMED

        // A null schedule, or a date missing from its days map, gives NOT_APPLICABLE rather than
        // NOT_DUE.
        val day = effectiveSchedule?.days?.get(dateText) ?: return ToolboxDayStatus.NOT_APPLICABLE
        return when (val resolved = resolveCode(day.effectiveValue, dictionary)) {
            is ResolvedValue.Hours ->
                if (resolved.shiftType == ShiftType.DAY || resolved.shiftType == ShiftType.NIGHT) {
                    // A day or night shift with no record is still NOT_DUE; other hour shift types
                    // are NOT_APPLICABLE.
                    ToolboxDayStatus.NOT_DUE
                } else {
                    ToolboxDayStatus.NOT_APPLICABLE
                }
            else -> ToolboxDayStatus.NOT_APPLICABLE
        }
    }

}
