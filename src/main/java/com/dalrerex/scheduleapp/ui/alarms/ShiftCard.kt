package com.dalrerex.scheduleapp.ui.alarms

/**
 * Which shift card an action targets.
 */
enum class ShiftCard { DAY, NIGHT, TRAINING }
