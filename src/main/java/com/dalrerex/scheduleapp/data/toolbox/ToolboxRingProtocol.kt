/*
 * Defines intent extra keys, action strings, a snooze length in minutes and two request-code
 * offsets as top-level constants.
 */
package com.dalrerex.scheduleapp.data.toolbox

const val TOOLBOX_EXTRA_DATE = "date"

const val TOOLBOX_EXTRA_IS_ESCALATION = "is_escalation"

const val TOOLBOX_EXTRA_NOTIFICATION_ENABLED = "notification_enabled"

const val TOOLBOX_EXTRA_ALARM_ENABLED = "alarm_enabled"

const val TOOLBOX_EXTRA_STOP_RING_ON_OPEN = "stop_ring_on_open"

const val TOOLBOX_ACTION_DISMISS = "com.dalrerex.scheduleapp.toolbox.action.DISMISS"

const val TOOLBOX_ACTION_SNOOZE = "com.dalrerex.scheduleapp.toolbox.action.SNOOZE"

const val TOOLBOX_STATUS_ACTION_DISMISS = "com.dalrerex.scheduleapp.toolbox.action.STATUS_DISMISS"

const val TOOLBOX_STATUS_ACTION_SNOOZE = "com.dalrerex.scheduleapp.toolbox.action.STATUS_SNOOZE"

const val TOOLBOX_STATUS_ACTION_SHOW = "com.dalrerex.scheduleapp.toolbox.action.STATUS_SHOW"

const val TOOLBOX_SNOOZE_DURATION_MINUTES = 9L

/**
 * The offsets are one million apart, so adding each to a base code below 1,000,000 keeps the
 * ranges apart: base 42 gives 1,000,042 and 2,000,042.
 */
const val TOOLBOX_SNOOZE_REQUEST_CODE_OFFSET = 1_000_000

const val TOOLBOX_STATUS_SNOOZE_REQUEST_CODE_OFFSET = 2_000_000
