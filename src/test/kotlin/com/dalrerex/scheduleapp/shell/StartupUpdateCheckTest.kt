/*
 * Launches MainActivity with the saved update switch off and then on, and counts connections to
 * the local vendor site. Only the launch with the switch on may reach it, exactly once.
 */
package com.dalrerex.scheduleapp.shell

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupUpdateCheckTest {
    private val vendor = VendorSiteRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(vendor).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The preference is written before the activity is built so that the launch reads the intended
     * value.
     */
    private fun start(checkForUpdates: Boolean) {
        FileVersionCheckPreferencesStore(File(app.filesDir, "version_check_preferences.json"))
            .set(VersionCheckPreferences(checkForUpdatesEnabled = checkForUpdates))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun theStartupCheckRunsOnlyWhileTheSwitchIsOn() {
        compose.mainClock.autoAdvance = false
        start(checkForUpdates = false)
        // Forty frames with 50 ms sleeps give a stray check about two seconds to show up. A count
        // of zero means none was made.
        repeat(40) { compose.mainClock.advanceTimeByFrame(); Thread.sleep(50) }
        assertEquals(0, vendor.site.connections.get())

        // A second activity starts within the same test, so the counter must rise from 0 to
        // exactly 1.
        start(checkForUpdates = true)
        compose.stepUntil("the start-up check") { vendor.site.connections.get() == 1 }
    }
}
