/*
 * Checks under Robolectric that ScheduleApplication.onCreate deletes the notification channel with
 * the toolbox_screenshot_capture id.
 */
package com.dalrerex.scheduleapp

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleApplicationTest {
    @Test
    fun processStartRemovesTheLegacyCaptureChannel() {
        // Robolectric has already run onCreate once by the time this returns.
        val app = ApplicationProvider.getApplicationContext<ScheduleApplication>()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The channel is created before onCreate is called again, so the assertion shows that
        // onCreate itself removed it.
        nm.createNotificationChannel(
            NotificationChannel("toolbox_screenshot_capture", "old", NotificationManager.IMPORTANCE_LOW)
        )
        app.onCreate()
        assertNull(nm.getNotificationChannel("toolbox_screenshot_capture"))
    }
}
