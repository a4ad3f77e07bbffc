/*
 * Removes the legacy toolbox notification channels each time the process starts, before any
 * activity or service is created.
 */
package com.dalrerex.scheduleapp

import android.app.Application
import com.dalrerex.scheduleapp.data.toolbox.ToolboxNotificationChannels

class ScheduleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ToolboxNotificationChannels.removeLegacyChannels(this)
    }
}
