package com.dalrerex.scheduleapp.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.widget.WidgetDataSource
import com.dalrerex.scheduleapp.widget.refreshAllWidgets
import com.dalrerex.scheduleapp.widget.refreshNextDayWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nextDay = ComponentName(context, "com.dalrerex.scheduleapp.widget.NextDayAlarmWidgetReceiver")
    private val roster = ComponentName(context, "com.dalrerex.scheduleapp.widget.RosterCalendarWidgetReceiver")

    private fun updateRequests() = shadowOf(context as android.app.Application).broadcastIntents
        .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }

    @Test
    fun refreshReloadsDataAndUpdatesOnlyPlacedWidgets() {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(41, nextDay)
        val before = WidgetDataSource.refreshTrigger.value

        runBlocking { refreshAllWidgets(context) }

        assertEquals(before + 1, WidgetDataSource.refreshTrigger.value)
        // The roster widget is not placed, so only the next-day widget is asked to update.
        val request = updateRequests().single()
        assertEquals(nextDay, request.component)
        assertArrayEquals(intArrayOf(41), request.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun nextDayRefreshLeavesTheRosterWidgetAlone() {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(42, roster)
        refreshNextDayWidget(context)
        assertEquals(emptyList<Any>(), updateRequests())
    }
}
