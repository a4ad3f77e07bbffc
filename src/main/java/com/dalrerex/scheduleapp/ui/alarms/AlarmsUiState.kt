/*
 * Holds one immutable snapshot of the alarms screen, with parallel settings for the day, night and
 * tr kinds. Each kind carries raw anchor and offset text, a nullable error for each, a LocalTime
 * drum time, a confirmation message, card expansion and alarm/notification toggles. Shared fields
 * cover upcoming alarms, per-date armed status, state and withdrawal reports, the chosen sound,
 * the gate flags and a coverage notice.
 */
package com.dalrerex.scheduleapp.ui.alarms

import com.dalrerex.scheduleapp.domain.alarms.AlarmArmedStatus
import com.dalrerex.scheduleapp.domain.alarms.AlarmsStateReport
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.alarms.UndefinedCodeGap
import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice
import java.time.LocalTime

/**
 * Anchors and offsets are kept as String so that unparsed input can sit beside its error field,
 * where null means no error. Each default drum time equals the default anchor minus the default
 * offset: 08:00 − 1 h 0 min = 07:00, and 20:00 − 1 h = 19:00.
 */
data class AlarmsUiState(
    val dayAnchorText: String = "08:00",
    val nightAnchorText: String = "20:00",
    val trAnchorText: String = "08:00",
    val dayAnchorError: String? = null,
    val nightAnchorError: String? = null,
    val trAnchorError: String? = null,
    val dayOffsetHoursText: String = "1",
    val dayOffsetMinutesText: String = "0",
    val nightOffsetHoursText: String = "1",
    val nightOffsetMinutesText: String = "0",
    val trOffsetHoursText: String = "1",
    val trOffsetMinutesText: String = "0",
    val dayOffsetError: String? = null,
    val nightOffsetError: String? = null,
    val trOffsetError: String? = null,
    val dayDrumTime: LocalTime = LocalTime.of(7, 0),
    val nightDrumTime: LocalTime = LocalTime.of(19, 0),
    val trDrumTime: LocalTime = LocalTime.of(7, 0),
    val dayConfirmation: String? = null,
    val nightConfirmation: String? = null,
    val trConfirmation: String? = null,
    val dayCardExpanded: Boolean = true,
    val nightCardExpanded: Boolean = true,
    val trCardExpanded: Boolean = true,
    val upcomingCardExpanded: Boolean = true,
    val dayAlarmChecked: Boolean = true,
    val dayNotificationChecked: Boolean = false,
    val nightAlarmChecked: Boolean = true,
    val nightNotificationChecked: Boolean = false,
    val trAlarmChecked: Boolean = true,
    val trNotificationChecked: Boolean = false,
    val undefinedGap: UndefinedCodeGap? = null,
    val upcomingAlarms: List<ScheduledAlarm> = emptyList(),
    val alarmStatusByDate: Map<String, AlarmArmedStatus> = emptyMap(),
    val alarmsStateReport: AlarmsStateReport? = null,
    val alarmsWithdrawalReport: AlarmsStateReport? = null,
    val alarmSoundUri: String? = null,
    val alarmSoundDisplayName: String? = null,
    val gateUnlocked: Boolean = false,
    val gateDialogVisible: Boolean = false,
    val coverageNotice: DualMonthFallbackNotice? = null,
)
