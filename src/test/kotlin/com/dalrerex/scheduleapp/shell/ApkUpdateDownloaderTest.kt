/*
 * Checks that the APK downloader marks the file-locating step as failed when the site holds no
 * APK. It runs one download to the end and reads the state it stops in.
 */
package com.dalrerex.scheduleapp.shell

import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.data.versioncheck.ApkUpdateDownloader
import com.dalrerex.scheduleapp.data.versioncheck.UpdateDownloadUiState
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStepStatus.FAILED
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStepStatus.OK
import com.dalrerex.scheduleapp.data.versioncheck.UpdateStepStatus.PENDING
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkUpdateDownloaderTest {
    @get:Rule val vendor = VendorSiteRule()

    /**
     * Builds a downloader on the application context and blocks until start() returns. It then
     * reads the state once, so the result is the final state and not a midway one.
     */
    private fun download(): UpdateDownloadUiState =
        ApkUpdateDownloader(ApplicationProvider.getApplicationContext()).also { runBlocking { it.start() } }.state.value

    @Test
    fun missingApkFailsAtLocatingTheFile() {
        File(vendor.siteDir, "ScheduleApp.apk").delete()
        val missing = download()
        // The steps run in order: connecting succeeds, locating the file fails, and the step after
        // it stays pending because it is never reached.
        assertEquals(listOf(OK, FAILED, PENDING), missing.steps.map { it.status })
        assertTrue(missing.failed && !missing.readyToInstall)
    }
}
