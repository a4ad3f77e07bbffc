@file:JvmName("AlarmSetKt")

package com.dalrerex.scheduleapp.domain.alarms

/**
 * Turns an ISO date (yyyy-MM-dd) into an integer request code by dropping the dashes,
 * e.g. 2024-03-05 becomes 20240305.
 */
fun requestCodeForDate(isoDate: String): Int = isoDate.replace("-", "").toInt()
