/*
 * Turns server history entries into confirmations tied to a shift date. Each entry's timestamp
 * becomes a fixed clock for TrackedShiftResolver. The resolved date is then checked against the
 * entry's own date text, using the shift code from the merged schedules. Entries that fail
 * parsing, resolve to no tracked shift or fail the check are dropped, so the output can be shorter
 * than the input.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.revision.CombinedEffectiveDayMap
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ToolboxServerHistoryMapper {
    fun map(
        history: List<ToolboxServerHistoryEntry>,
        activeSchedules: List<EffectiveSchedule>,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
        scheduleZone: ZoneId,
        /** Kui antud, kasutatakse seda esimese kirje vahetuse kuupäevana ilma lahendamiseta */
        forcedLatestShiftDate: String? = null,
    ): List<ToolboxServerEffectiveConfirmation> {
        val effectiveByDate = CombinedEffectiveDayMap.merge(activeSchedules)
        return history.mapIndexedNotNull { index, entry ->
            val shiftDate = if (index == 0 && forcedLatestShiftDate != null) {
                forcedLatestShiftDate
            } else {
                val confirmedAtMillis = entry.epochMillis() ?: return@mapIndexedNotNull null
                // The clock is fixed at the confirmation instant in the schedule zone, so the
                // resolver reports the shift tracked at that moment; a fresh
                // ToolboxConfirmedChecks is passed each time.
                val resolved = TrackedShiftResolver.resolve(
                    activeSchedules = activeSchedules,
                    dictionary = dictionary,
                    numericOverrides = numericOverrides,
                    fallbackAnchors = fallbackAnchors,
                    confirmedChecks = ToolboxConfirmedChecks(),
                    clock = Clock.fixed(Instant.ofEpochMilli(confirmedAtMillis), scheduleZone),
                )
                val mappedDate = resolved.tracked?.date ?: return@mapIndexedNotNull null
                // The code comes from all active schedules merged by date; it is null when the
                // date has no merged entry, and a null code fails any next-day match below.
                val shiftCode = effectiveByDate[mappedDate]?.effectiveValue
                if (!isPlausibleServerDate(
                        serverDateText = entry.date,
                        shiftDateText = mappedDate,
                        shiftCode = shiftCode,
                        dictionary = dictionary,
                        numericOverrides = numericOverrides,
                        fallbackAnchors = fallbackAnchors,
                    )
                ) {
                    return@mapIndexedNotNull null
                }
                mappedDate
            }
            ToolboxServerEffectiveConfirmation(
                shiftDate = shiftDate,
                serverEntry = entry,
            )
        }
    }

    /**
     * Server date tohib erineda vahetuse kuupäevast ainult ühe päeva võrra hiljem ja ainult siis,
     * kui vahetus ulatub üle kesköö (lõpp <= algus). Vastasel juhul on mapping vale.
     */
    private fun isPlausibleServerDate(
        serverDateText: String,
        shiftDateText: String,
        shiftCode: String?,
        dictionary: RulesDictionary,
        numericOverrides: NumericTimeOverrides,
        fallbackAnchors: ShiftTypeAnchors,
    ): Boolean {
        val serverDate = runCatching { LocalDate.parse(serverDateText) }.getOrNull() ?: return false
        val shiftDate = runCatching { LocalDate.parse(shiftDateText) }.getOrNull() ?: return false
        if (serverDate == shiftDate) return true
        // For shift day D, server date D is accepted, and D+1 only for an overnight shift; D-1 or
        // D+2 are rejected.
        if (serverDate != shiftDate.plusDays(1)) return false
        val interval = shiftCode?.let {
            ShiftTimes.resolveInterval(it, dictionary, numericOverrides, fallbackAnchors)
        } ?: return false
        // An end at or before the start marks a shift crossing midnight, such as 22:00 to 06:00; a
        // code with no resolvable interval is rejected.
        return interval.end <= interval.start
    }
}
