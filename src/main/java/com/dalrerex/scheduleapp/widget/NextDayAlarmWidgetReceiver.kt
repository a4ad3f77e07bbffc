/*
 * Connects NextDayAlarmWidget to Glance so the system's widget update broadcasts render its
 * content.
 */
package com.dalrerex.scheduleapp.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Home-screen entry point of [NextDayAlarmWidget]. */
class NextDayAlarmWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NextDayAlarmWidget()
}
