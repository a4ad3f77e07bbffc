@file:JvmName("AndroidAlarmSchedulerKt")

package com.dalrerex.scheduleapp.data.alarms

import android.app.AlarmManager
import android.content.Context
import android.os.Build

/**
 * Before API 31 exact alarms need no user grant, so this is always true there.
 */
fun canScheduleExactAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
