/*
 * Triggers widget redraws after data changes by bumping WidgetDataSource's counter and then
 * sending APPWIDGET_UPDATE to each widget receiver, which is named by class string.
 */
package com.dalrerex.scheduleapp.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

// The widget receivers, named as in the manifest. Refreshing goes through them, so these
// functions stay free of the widgets' content (which links to MainActivity).
private const val NEXT_DAY_RECEIVER = "com.dalrerex.scheduleapp.widget.NextDayAlarmWidgetReceiver"
private const val ROSTER_CALENDAR_RECEIVER = "com.dalrerex.scheduleapp.widget.RosterCalendarWidgetReceiver"

/**
 * Makes every placed widget read the stores again: running widget compositions reload on the
 * [WidgetDataSource.refreshTrigger] bump, and each placed instance gets an update request.
 */
suspend fun refreshAllWidgets(context: Context) {
    // The bump comes first, so compositions started by the update broadcasts already see the new
    // tick.
    WidgetDataSource.bump()
    requestUpdate(context, NEXT_DAY_RECEIVER)
    requestUpdate(context, ROSTER_CALENDAR_RECEIVER)
}

/** Non-suspend form for plain worker threads: refreshes the next-day widget. */
fun refreshNextDayWidget(context: Context) {
    WidgetDataSource.bump()
    requestUpdate(context, NEXT_DAY_RECEIVER)
}

/** Sends APPWIDGET_UPDATE for the placed instances of one widget receiver; none placed, nothing sent. */
private fun requestUpdate(context: Context, receiverClassName: String) {
    val provider = ComponentName(context.packageName, receiverClassName)
    // A null manager and an empty id list both end the call without sending a broadcast.
    val ids = AppWidgetManager.getInstance(context)?.getAppWidgetIds(provider) ?: return
    if (ids.isEmpty()) return
    // setComponent makes the broadcast explicit, so only this app's named receiver gets it.
    context.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
    )
}
