/*
 * Checks the midnight wake for the widgets. With exact-alarm permission, regenerating arms one
 * alarm at the next midnight, aimed at WidgetMidnightWakeReceiver. Firing that alarm raises
 * WidgetDataSource.refreshTrigger and arms the following midnight. Without the permission, nothing
 * is armed.
 */
package com.dalrerex.scheduleapp.widgets

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.domain.widget.WidgetMidnightWakeRegenerator
import com.dalrerex.scheduleapp.widget.AndroidWidgetMidnightWakeScheduler
import com.dalrerex.scheduleapp.widget.WidgetDataSource
import com.dalrerex.scheduleapp.widget.WidgetMidnightWakeReceiver
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WidgetMidnightWakeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)!!)

    @Test
    fun wakeIsArmedForNextMidnightAndRefreshesAndReArmsWhenItFires() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A fixed clock at 21:30 UTC on 10 March in the UTC zone, so the next midnight is
        // 2026-03-11T00:00Z.
        val clock = Clock.fixed(Instant.parse("2026-03-10T21:30:00Z"), ZoneId.of("UTC"))
        WidgetMidnightWakeRegenerator.regenerate(AndroidWidgetMidnightWakeScheduler(context), clock)

        val wake = alarms.scheduledAlarms.single()
        assertEquals(Instant.parse("2026-03-11T00:00:00Z").toEpochMilli(), wake.triggerAtTime)
        assertEquals(
            WidgetMidnightWakeReceiver::class.java.name,
            shadowOf(wake.operation).savedIntent.component!!.className,
        )

        // The trigger is compared with its value before firing rather than with a fixed number,
        // since only an increase is asserted.
        val before = WidgetDataSource.refreshTrigger.value
        alarms.fireAlarm(wake)
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver works on its own thread: it re-arms first, then refreshes the widgets.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, because the receiver finishes on another thread.
        while (WidgetDataSource.refreshTrigger.value == before && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(WidgetDataSource.refreshTrigger.value > before)
        // The receiver re-arms from the real clock and default zone, not the fixed clock, so the
        // new alarm is expected at the midnight after the real current date.
        val nextMidnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // single shows the fired alarm was replaced, not joined, by the re-armed one.
        assertEquals(nextMidnight, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun noWakeIsArmedWithoutExactAlarmPermission() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        WidgetMidnightWakeRegenerator.regenerate(AndroidWidgetMidnightWakeScheduler(context))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
