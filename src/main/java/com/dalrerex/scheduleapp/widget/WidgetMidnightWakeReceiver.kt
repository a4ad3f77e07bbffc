/*
 * Handles the midnight wake broadcast by re-arming the next wake and then refreshing all widgets
 * on a worker thread.
 */
package com.dalrerex.scheduleapp.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrerex.scheduleapp.domain.widget.WidgetMidnightWakeRegenerator
import kotlinx.coroutines.runBlocking

/**
 * Wake target of [AndroidWidgetMidnightWakeScheduler]: at local midnight it re-arms the wake for
 * the following midnight and refreshes every widget, so their "today" rolls over.
 *
 * [goAsync] keeps the process alive through the refresh on a worker thread.
 */
class WidgetMidnightWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The application context outlives this receiver call, so the worker thread keeps a usable
        // context.
        val app = context.applicationContext
        // goAsync has to be called before onReceive returns, and finish in the finally block
        // releases it even if either step throws.
        val result = goAsync()
        Thread {
            try {
                // Re-arming comes first, so a refresh that fails still leaves the next wake
                // scheduled.
                WidgetMidnightWakeRegenerator.regenerate(AndroidWidgetMidnightWakeScheduler(app))
                runBlocking { refreshAllWidgets(app) }
            } finally {
                result.finish()
            }
        }.start()
    }
}
