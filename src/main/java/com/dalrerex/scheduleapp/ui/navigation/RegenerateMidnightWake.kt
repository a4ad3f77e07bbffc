/*
 * Lets navigation code re-arm the widget midnight wake, building the Android scheduler from the
 * given context.
 */
package com.dalrerex.scheduleapp.ui.navigation

import android.content.Context
import com.dalrerex.scheduleapp.domain.widget.WidgetMidnightWakeRegenerator
import com.dalrerex.scheduleapp.widget.AndroidWidgetMidnightWakeScheduler

/**
 * Arms/re-arms the app-wide widget midnight wake
 * ([WidgetMidnightWakeRegenerator]).
 */
internal suspend fun regenerateMidnightWake(
    appContext: Context
) {
    // A new scheduler is built on each call and passed to the shared regenerator.
    WidgetMidnightWakeRegenerator.regenerate(AndroidWidgetMidnightWakeScheduler(appContext))
}
