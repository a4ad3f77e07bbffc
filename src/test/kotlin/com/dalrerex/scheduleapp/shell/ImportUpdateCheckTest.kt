/*
 * Shows ScheduleScreen in a plain ComponentActivity, with a VersionCheckViewModel whose update
 * service reaches the local VendorSite server. The tests then flip the update switch and follow
 * the dialogs: the list of missed versions, the download steps, the install intent, the up-to-date
 * message and the network error. The RuleChain starts the site before the activity launches and
 * stops it after the activity is gone. Both tests rely on the view model being registered before
 * setContent runs.
 */
package com.dalrerex.scheduleapp.shell

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.alarms.FileAlarmPreferencesStore
import com.dalrerex.scheduleapp.data.remote.KeystoreTokenStore
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.VersionCheckClient
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferences
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.versioncheck.VersionCheckService
import com.dalrerex.scheduleapp.ui.schedule.ScheduleScreen
import com.dalrerex.scheduleapp.ui.theme.ScheduleAppTheme
import com.dalrerex.scheduleapp.ui.versioncheck.VersionCheckViewModel
import com.dalrerex.scheduleapp.ui.versioncheck.versionCheckViewModelFactory
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Import tab's update-check switch and dialogs, against the vendor-site stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImportUpdateCheckTest {
    private val vendor = VendorSiteRule()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * outerRule runs the vendor site's before() first and its after() last, so the proxy and TLS
     * settings cover the activity's whole life.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(vendor).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefsFile = File(app.filesDir, "version_check_preferences.json")

    @Before
    fun showImportTab() {
        compose.mainClock.autoAdvance = false
        // The switch starts off, so each test's first toggle turns it on.
        FileVersionCheckPreferencesStore(prefsFile).set(VersionCheckPreferences(checkForUpdatesEnabled = false))
        // ScheduleScreen builds its view model only when the activity holds none yet; this one's
        // version check reaches the stand-in.
        val factory = versionCheckViewModelFactory(
            preferencesStore = FileVersionCheckPreferencesStore(prefsFile),
            updateService = VersionCheckService { VersionCheckClient(vendor.engine()) },
            appVersion = 23,
            tokenStore = KeystoreTokenStore(app),
            apiClient = KtorScheduleApiClient(),
            statsCollector = DeviceStatsCollector(
                FileActiveScheduleStore(File(app.filesDir, "active_schedule")),
                FileAlarmPreferencesStore(File(app.filesDir, "alarm_preferences.json")),
                FileToolboxPreferencesStore(File(app.filesDir, "toolbox_preferences.json")),
                FileVersionCheckPreferencesStore(prefsFile),
                "0.4.6",
                { false },
                { false },
            ),
        )
        // This must come before setContent, so that the view model is already in the activity's
        // store when the screen looks it up.
        ViewModelProvider(compose.activity, factory)[VersionCheckViewModel::class.java]
        compose.setContent { ScheduleAppTheme { ScheduleScreen() } }
    }

    /**
     * The switch is found by its content description, and each call flips it.
     */
    private fun toggleSwitch() = compose.onNodeWithContentDescription("Check for app updates").performClick()

    @Test
    fun switchOnSavesChecksAndListsMissedVersionsThenUpdateNowDownloadsAndHandsTheApkToTheInstaller() {
        toggleSwitch()
        // Turning the switch on is saved at once, before any check completes.
        assertTrue(FileVersionCheckPreferencesStore(prefsFile).get().checkForUpdatesEnabled)
        // appVersion is 23 and the default listing is 25, 24 and 23. Only versions above the
        // installed one are listed as missed, so 23 itself must be absent.
        compose.stepUntilText("Version 0.25 (25)")
        compose.onNodeWithText("Version 0.24 (24)").assertExists()
        compose.onNodeWithText("Version 0.23 (23)").assertDoesNotExist()

        compose.onNodeWithText("Update now").performClick()
        // Three step lines appear in order. The test waits for the last one and then checks that
        // the two earlier ones also say OK.
        compose.stepUntilText("Downloading... OK")
        compose.onNodeWithText("Connecting... OK").assertExists()
        compose.onNodeWithText("Locating file... OK").assertExists()
        compose.onNodeWithText("Install").performClick()

        // Install should fire ACTION_VIEW with the APK MIME type on a FileProvider URI under
        // updates/ and grant read permission. The cached file must hold exactly the bytes the site
        // served.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dalrerex.scheduleapp.fileprovider/updates/ScheduleApp.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(vendor.apkBytes, File(app.cacheDir, "updates/ScheduleApp.apk").readBytes())
    }

    @Test
    fun infoDialogSaysUpToDateForTheSameVersionAndNetworkFailedWithTheSiteStopped() {
        // With 23 as latest, which equals appVersion, there is nothing newer, so the information
        // dialog reports the latest version.
        vendor.serve(23, 22)
        toggleSwitch()
        compose.stepUntilText("You have the latest version.")
        compose.onNodeWithText("OK").performClick()

        // This toggle turns the switch off. After the site is closed, the next toggle turns it
        // back on, and that check cannot connect.
        toggleSwitch()
        vendor.site.close()
        toggleSwitch()
        compose.stepUntilText("the network could not be reached")
    }
}
