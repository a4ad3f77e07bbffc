package com.dalrerex.scheduleapp.domain.alarms

/** Default alarm offset before shift start, in minutes. */
const val DEFAULT_OFFSET_MINUTES = 60
