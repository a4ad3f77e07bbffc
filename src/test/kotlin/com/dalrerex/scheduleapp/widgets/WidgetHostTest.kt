/*
 * Drives both widgets end to end. The test seeds the schedule, alarm and preference files, then
 * uses place to bind each widget, send the app's refresh and pump the main looper until the host
 * view shows the expected text. It then walks the rendered view tree to check texts and icon
 * resources. assertOpens taps the clickable ancestor of a text and checks the activity and route
 * it starts. The next-day widget is placed twice under one id, so its re-render after the alarm is
 * disabled can be checked.
 */
package com.dalrerex.scheduleapp.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.alarms.day
import com.dalrerex.scheduleapp.alarms.seedActiveSchedule
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.alarms.FileAlarmSetStore
import com.dalrerex.scheduleapp.domain.alarms.AlarmPreferences
import com.dalrerex.scheduleapp.domain.alarms.AlarmSet
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.widget.NextDayAlarmWidgetReceiver
import com.dalrerex.scheduleapp.widget.RosterCalendarWidgetReceiver
import com.dalrerex.scheduleapp.widget.refreshAllWidgets
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Both widgets placed in Robolectric's app-widget host render the stored roster and alarms, and a tap opens the
 * app on the tab tapped. One test: Glance renders through WorkManager, which stays bound to the first test's
 * application for the rest of the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetHostTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = AppWidgetManager.getInstance(context)
    private val tomorrow = LocalDate.now().plusDays(1)

    @Test
    fun placedWidgetsRenderTheStoredRosterAndAlarmAndOpenTheTabTapped() {
        // A device creates the app's startup provider (it initializes WorkManager, through which Glance renders) at
        // process start; Robolectric creates providers only when first resolved.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        // Yesterday's day shift is over and unconfirmed (toolbox overdue), today is off, tomorrow is the next shift.
        seedActiveSchedule(mapOf(day(-1) to "D", day(0) to "", day(1) to "D"))
        // 05:00 tomorrow in the default zone, which the widget is expected to show as the text
        // 05:00.
        val fireAt = tomorrow.atTime(5, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        FileAlarmSetStore(File(context.filesDir, "alarm_set")).set(
            AlarmSet("rev1", "emp1", mapOf(day(1) to ScheduledAlarm(day(1), ShiftType.DAY, fireAt, 7))),
        )
        FileAlarmPreferencesStore(File(context.filesDir, "alarm_preferences.json")).set(
            AlarmPreferences(dayOffsetMinutes = 60, nightOffsetMinutes = 60, dayConfigured = true, gateUnlocked = true),
        )

        val todayLabel = context.getString(R.string.widget_today_label)
        val lastLabel = context.getString(R.string.widget_last_label)
        // Waiting for the today label marks a finished render of this widget at 320 by 80 dp.
        val nextDay = place(NextDayAlarmWidgetReceiver::class.java, 21, SizeF(320f, 80f)) { todayLabel in it }
        val texts = texts(nextDay)
        assertTrue(texts.toString(), "D" in texts && "OFF" in texts) // tomorrow's shift; today off
        assertTrue(texts.toString(), "05:00" in texts) // the alarm time shows only while it is armed
        assertTrue(texts.toString(), lastLabel in texts) // tracked (toolbox) cell: yesterday's finished shift
        assertTrue("overdue toolbox glyph", R.drawable.ic_widget_warning in imageResIds(nextDay))
        assertOpens(nextDay, "05:00", "alarms")
        assertOpens(nextDay, lastLabel, "toolbox")
        assertOpens(nextDay, todayLabel, "schedule")
        // Disarmed, with the tracked shift unchanged: the refreshed widget drops the time.
        FileAlarmSetStore(File(context.filesDir, "alarm_set")).set(
            AlarmSet("rev1", "emp1", mapOf(day(1) to ScheduledAlarm(day(1), ShiftType.DAY, fireAt, 7, enabled = false))),
        )
        // The same id is placed again, and the wait holds only once 05:00 is gone, so returning at
        // all shows that the refreshed render dropped the time.
        place(NextDayAlarmWidgetReceiver::class.java, 21, SizeF(320f, 80f)) { "05:00" !in it }

        // The month heading in the device locale; LLLL is the standalone month name, so a date in
        // March 2026 gives "March 2026" in English.
        val month = tomorrow.format(DateTimeFormatter.ofPattern("LLLL yyyy", context.resources.configuration.locales[0]))
        // A different id, 22, so the next-day widget bound at 21 is left as it is.
        val roster = place(RosterCalendarWidgetReceiver::class.java, 22, SizeF(260f, 220f)) { month in it }
        assertTrue("D" in texts(roster))
        assertOpens(roster, month, "schedule")
    }

    /** Places the widget at [size] dp, sends the app's own update and waits until the host view holds [ready] texts. */
    private fun place(receiver: Class<*>, id: Int, size: SizeF, ready: (List<String>) -> Boolean): View {
        // Registering the receiver as an installed provider and binding the id to it in the shadow
        // manager is what counts as placing the widget here.
        val provider = ComponentName(context, receiver)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        // Min and max are the same and the sizes list holds only that size, so the widget has one
        // exact size to lay out for.
        manager.updateAppWidgetOptions(
            id,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size.width.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, size.width.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size.height.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, size.height.toInt())
                putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(size))
            },
        )
        // Robolectric also hands a broadcast addressed to one receiver to every other receiver whose filter takes
        // its action; a device delivers it to the addressed receiver alone. So the other widget sits this one out.
        val others = shadowOf(context as Application).registeredReceivers
            .filter { it.broadcastReceiver is GlanceAppWidgetReceiver && it.broadcastReceiver.javaClass != receiver }
        // These receivers are put back in the finally block, so a later place call starts with
        // every receiver registered again.
        others.forEach { context.unregisterReceiver(it.broadcastReceiver) }
        try {
            // runBlocking waits for refreshAllWidgets to return, but the render still completes
            // later, so the loop below polls for it.
            runBlocking { refreshAllWidgets(context) }
            // A 20-second wall-clock limit on the polling.
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                // Glance's session composes on the main looper and paces itself with delays: the looper's clock must move.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // The host view is checked for null before use, because no render may have reached
                // it yet.
                val view = shadowOf(manager).getViewFor(id)
                if (view != null && ready(texts(view))) return view
                // On timeout, the failure message shows whatever texts were rendered, or null.
                if (System.currentTimeMillis() > deadline) fail("widget $id not rendered: ${view?.let(::texts)}")
                // A real-time sleep between looper steps gives work on other threads time to
                // progress.
                Thread.sleep(50)
            }
        } finally {
            // Re-registered with their original filters, as exported receivers.
            others.forEach { context.registerReceiver(it.broadcastReceiver, it.intentFilter, Context.RECEIVER_EXPORTED) }
        }
    }

    /** Taps the clickable view around [text] and expects MainActivity started on [route]. */
    private fun assertOpens(root: View, text: String, route: String) {
        // first throws if no TextView has exactly this text, which fails the test.
        var target: View? = all(root).first { it is TextView && it.text.toString() == text }
        // Climbs through parents to the nearest view with a click listener, because the listener
        // may be set on a container around the text.
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        checkNotNull(target) { "no tap target around $text" }.performClick()
        // Runs the click's pending main-looper work so that the activity start gets recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the start off Robolectric's queue, so each assertOpens call
        // sees only the activity its own tap started.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(ComponentName(context, MainActivity::class.java), started.component)
        assertEquals(route, started.getStringExtra("widget_target_route"))
    }

    /**
     * A depth-first list of the view and all its descendants, with each parent before its
     * children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = all(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Gives the resource each ImageView's drawable was created from, skipping images that have no
     * drawable.
     */
    private fun imageResIds(view: View) =
        all(view).filterIsInstance<ImageView>().mapNotNull { it.drawable?.let { d -> shadowOf(d).createdFromResId } }
}
