/*
 * Wraps a serializable set of date strings that is empty by default.
 */
package com.dalrerex.scheduleapp.domain.alarms

import kotlinx.serialization.Serializable

/**
 * The default value lets decoding succeed when the dates field is missing.
 */
@Serializable
data class DisabledAlarmDates(val dates: Set<String> = emptySet())
