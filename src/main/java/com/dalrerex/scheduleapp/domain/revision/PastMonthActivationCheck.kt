/*
 * Reports whether a period's month precedes the clock's current month; an unparseable period
 * counts as not past.
 */
package com.dalrerex.scheduleapp.domain.revision

import java.time.Clock
import java.time.YearMonth

object PastMonthActivationCheck {
    fun isPast(period: String, clock: Clock): Boolean {
        val month = runCatching { YearMonth.parse(period) }.getOrNull() ?: return false
        return month < YearMonth.now(clock)
    }
}
