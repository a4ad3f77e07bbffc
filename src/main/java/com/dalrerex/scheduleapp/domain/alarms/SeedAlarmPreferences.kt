package com.dalrerex.scheduleapp.domain.alarms

/**
 * Each call returns a new AlarmPreferences, so callers never share one seed instance.
 */
object SeedAlarmPreferences {
    // Only the first two values are set; everything else keeps AlarmPreferences' defaults.
    fun build(): AlarmPreferences = AlarmPreferences(
        DEFAULT_OFFSET_MINUTES,
        DEFAULT_OFFSET_MINUTES,
    )
}
