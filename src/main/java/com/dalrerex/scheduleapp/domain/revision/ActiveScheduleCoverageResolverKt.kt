@file:JvmName("ActiveScheduleCoverageResolverKt")

package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

import java.time.YearMonth

/**
 * today prints as year-month, for example 2025-03. remainingFuture.period is shown as stored,
 * unparsed.
 */
fun notCoveredFallbackNotice(
    today: YearMonth,
    remainingFuture: ActiveSchedule?,
): DualMonthFallbackNotice =
    if (remainingFuture != null) {
        DualMonthFallbackNotice(
            reason = "No active schedule covers $today yet.",
            consequence = "${remainingFuture.period} is queued and will take over once it begins. " +
                "Activate a confirmed schedule for $today from My PDFs if one is available.",
        )
    } else {
        DualMonthFallbackNotice(
            reason = "No active schedule covers $today.",
            consequence = "Activate a confirmed schedule from My PDFs to continue.",
        )
    }
