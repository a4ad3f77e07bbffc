package com.dalrerex.scheduleapp.domain.revision

import java.time.Clock
import java.time.YearMonth

object ActiveScheduleActivationPolicy {
    /**
     * Check order matters: cross-person first, then same month, same revision, a full two-slot
     * set, and last the one-slot current/next pairing. Each step may assume the earlier ones did
     * not match.
     */
    fun resolve(
        dualMonthEnabled: Boolean,
        activeSchedules: List<ActiveSchedule>,
        candidateRevisionId: String,
        candidateEmployeeId: String,
        candidatePeriod: String,
        clock: Clock,
        candidateEmployeeDisplayName: String,
    ): ActiveScheduleActivationPlan {
        // Dual-month off (or no active schedules yet): act like today's
        // single-active flow — the candidate replaces everything.
        if (!dualMonthEnabled || activeSchedules.isEmpty()) {
            return ActiveScheduleActivationPlan.ReplaceAllWithCandidate
        }

        // Cross-person activation: the candidate belongs to a different
        // employee than the first active schedule, by id and by display name.
        // This clears every active slot, but only behind explicit user
        // confirmation. Matching display names as well keeps the same person
        // under a different employee id from counting as a switch.
        val firstActiveSchedule = activeSchedules.first()
        val crossPerson = candidateEmployeeId != firstActiveSchedule.employeeId &&
            !EmployeeNameMatcher.namesMatch(
                candidateEmployeeDisplayName,
                firstActiveSchedule.employeeDisplayName,
            )
        if (crossPerson) {
            return ActiveScheduleActivationPlan.RequiresConfirmationPersonSwitch(
                droppedSlots = activeSchedules.map {
                    PersonSwitchDroppedSlot(it.revisionId, it.employeeId, it.period)
                },
            )
        }

        // An unparseable candidate period falls back to replacing everything.
        val candidateMonth = runCatching { YearMonth.parse(candidatePeriod) }.getOrNull()
            ?: return ActiveScheduleActivationPlan.ReplaceAllWithCandidate

        // Same-month conflict detection: if any active schedule covers the
        // candidate's month but a different revision, replace that one slot.
        val sameMonthSlot = activeSchedules.firstOrNull {
            // An unparseable active period becomes null. candidateMonth is non-null here, so such
            // a slot never matches.
            runCatching { YearMonth.parse(it.period) }.getOrNull() == candidateMonth &&
                it.revisionId != candidateRevisionId
        }
        if (sameMonthSlot != null) {
            return ActiveScheduleActivationPlan.ReplaceOneSlot(
                replacedRevisionId = sameMonthSlot.revisionId,
                replacedEmployeeId = sameMonthSlot.employeeId,
            )
        }

        // Same-revision re-activation (the activated revision is already an
        // active slot): treat it as a replacement of that same slot.
        val sameRevisionSlot = activeSchedules.firstOrNull { it.revisionId == candidateRevisionId }
        if (sameRevisionSlot != null) {
            return ActiveScheduleActivationPlan.ReplaceOneSlot(
                replacedRevisionId = sameRevisionSlot.revisionId,
                replacedEmployeeId = sameRevisionSlot.employeeId,
            )
        }

        // With two or more slots there is no free place. Only a candidate later than the newest
        // month may displace it, and only after confirmation.
        if (activeSchedules.size >= 2) {
            val newest = activeSchedules.sortedBy {
                // Unparseable periods sort as January of year 0, so a readable month is always
                // picked over them. If all are unparseable, newestMonth below is null and the plan
                // is Blocked.
                runCatching { YearMonth.parse(it.period) }.getOrNull() ?: YearMonth.of(0, 1)
            }.last()
            val newestMonth = runCatching { YearMonth.parse(newest.period) }.getOrNull()
            return if (newestMonth != null && candidateMonth > newestMonth) {
                ActiveScheduleActivationPlan.RequiresConfirmationToDropNext(
                    droppedRevisionId = newest.revisionId,
                    droppedEmployeeId = newest.employeeId,
                    droppedPeriod = newest.period,
                )
            } else {
                // Not after the newest active month, so it can't be a
                // confirmable "next month".
                ActiveScheduleActivationPlan.Blocked(newest.period)
            }
        }

        // Exactly one active slot remains here. A second slot is accepted only as the current and
        // next month together, in either order. For example, with the clock in 2025-03, an
        // existing 2025-03 plus a candidate 2025-04 is added.
        val existing = activeSchedules.first()
        val existingMonth = runCatching { YearMonth.parse(existing.period) }.getOrNull()
        val today = YearMonth.now(clock)
        val nextMonth = today.plusMonths(1)

        return when {
            existingMonth == today && candidateMonth == nextMonth -> ActiveScheduleActivationPlan.AddAsNewSlot
            existingMonth == nextMonth && candidateMonth == today -> ActiveScheduleActivationPlan.AddAsNewSlot
            // An unparseable existing period gives null, which equals neither month, so it is
            // rejected here.
            existingMonth != today && existingMonth != nextMonth ->
                ActiveScheduleActivationPlan.RejectedSecondSlot(
                    reason = SecondSlotRejectionReason.ACTIVE_SLOT_NOT_CURRENT_MONTH,
                    activePeriod = existing.period,
                    candidatePeriod = candidatePeriod,
                )
            existingMonth == today ->
                ActiveScheduleActivationPlan.RejectedSecondSlot(
                    reason = SecondSlotRejectionReason.CANDIDATE_NOT_NEXT_MONTH,
                    activePeriod = existing.period,
                    candidatePeriod = candidatePeriod,
                )
            else ->
                ActiveScheduleActivationPlan.RejectedSecondSlot(
                    reason = SecondSlotRejectionReason.CANDIDATE_NOT_CURRENT_MONTH,
                    activePeriod = existing.period,
                    candidatePeriod = candidatePeriod,
                )
        }
    }
}
