package com.dalrerex.scheduleapp.domain.alarms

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
