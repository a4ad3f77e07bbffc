package com.dalrerex.scheduleapp.domain.alarms

/**
 * Arming state of a scheduled alarm: armed for a future moment, eligible but
 * already past its fire time, or not armed at all.
 */
enum class AlarmArmedStatus { ARMED, EXPIRED, NOT_ARMED }
