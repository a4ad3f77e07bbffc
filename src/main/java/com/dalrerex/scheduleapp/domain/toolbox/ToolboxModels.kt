/*
 * Shared toolbox constants and request-code helpers.
 */
package com.dalrerex.scheduleapp.domain.toolbox

const val ESCALATION_REQUEST_CODE_OFFSET = 2_000_000
const val DEFAULT_LEAD_TIME_MINUTES = 30
const val DEFAULT_LUNCH_BREAK_MINUTES = 30L
const val RETENTION_MONTHLY_DAYS = 30
const val RETENTION_WEEKLY_DAYS = 7

/**
 * Removes the dashes and negates the remaining digits, so each ISO date gets a distinct negative
 * code; non-numeric input throws NumberFormatException.
 */
fun toolboxRequestCodeForDate(isoDate: String): Int = -isoDate.replace("-", "").toInt()

/**
 * Cancels both the primary and the escalation alarm for [date].
 */
fun cancelArmedToolboxReminders(
  scheduler: ToolboxAlarmScheduler,
  date: String
) {
  val base = toolboxRequestCodeForDate(date)
  scheduler.cancel(base)
  scheduler.cancel(base - ESCALATION_REQUEST_CODE_OFFSET)
}
