/*
 * Checks which widgets get an update broadcast. A schedule data change raises
 * WidgetDataSource.refreshTrigger and sends ACTION_APPWIDGET_UPDATE only to the receiver that has
 * placed ids, carrying those ids. refreshNextDayWidget sends nothing when only the roster widget
 * is placed. Broadcasts are read back from Robolectric's record of intents the application sent.
 */
package com.dalrerex.scheduleapp.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.ui.common.buildScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.widget.NextDayAlarmWidgetReceiver
import com.dalrerex.scheduleapp.widget.RosterCalendarWidgetReceiver
import com.dalrerex.scheduleapp.widget.WidgetDataSource
import com.dalrerex.scheduleapp.widget.refreshNextDayWidget
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nextDay = ComponentName(context, NextDayAlarmWidgetReceiver::class.java)
    private val roster = ComponentName(context, RosterCalendarWidgetReceiver::class.java)

    /**
     * Every update broadcast the application has sent so far in this test.
     */
    private fun updateRequests() = shadowOf(context as Application).broadcastIntents
        .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }

    @Test
    fun scheduleChangeRefreshesThePlacedWidgets() {
        // Binding id 41 to the next-day receiver makes it a placed widget; the roster receiver has
        // no ids.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(41, nextDay)
        val before = WidgetDataSource.refreshTrigger.value

        val rules = FileRulesDictionaryStore(File(context.filesDir, "rules_dictionary.json")).get()
        buildScheduleDataChangeTrigger(context).regenerate(rules)
        // The trigger refreshes on its own coroutine.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until an update broadcast appears.
        while (updateRequests().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertTrue(WidgetDataSource.refreshTrigger.value > before)
        // The roster widget is not placed, so only the next-day widget is asked to update.
        val request = updateRequests().single()
        assertEquals(nextDay, request.component)
        // The ids extra holds exactly the one bound id.
        assertArrayEquals(intArrayOf(41), request.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun nextDayRefreshLeavesTheRosterWidgetAlone() {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(42, roster)
        // Only the roster widget is bound, so a refresh aimed at the next-day widget finds no ids
        // and sends no broadcast.
        refreshNextDayWidget(context)
        assertEquals(emptyList<Any>(), updateRequests())
    }
}
