/*
 * Connects RosterCalendarWidget to Glance so system widget broadcasts, including the refresh
 * requests, render the calendar.
 */
package com.dalrerex.scheduleapp.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Home-screen entry point of [RosterCalendarWidget]. */
class RosterCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = RosterCalendarWidget()
}
