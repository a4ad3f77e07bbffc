/*
 * Declares three constants; their declaration order fixes each constant's ordinal value.
 */
package com.dalrerex.scheduleapp.widget

/**
 * Trinary state for the tomorrow alarm indicator displayed on the widget.
 */
enum class TomorrowAlarmState {
    ACTIVE_ON,
    ACTIVE_OFF,
    INACTIVE,
}
