/*
 * Drives ServerRoute under Robolectric against a ScheduleServerStub and a VendorSite that share
 * one trust store. The tests cover pairing, QR scanning, listing, download and save, the magic
 * roster and the share dialog. A custom ActivityResultRegistry answers every launched picker from
 * pickerAnswer, and the route's two callbacks only set flags. The roster's canvases never stop
 * animating, so the compose clock is stepped by hand. Every action goes through click, field or
 * slide, which settle. waitFor polls in real time so that network and disk threads can finish.
 */
package com.dalrerex.scheduleapp.server

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.KeystoreTokenStore
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.PairedServer
import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.ServerBaseUrl
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.ui.server.MAGIC_ROSTER_SLIDER_THUMB_TAG
import com.dalrerex.scheduleapp.ui.server.DiscoveryUiState
import com.dalrerex.scheduleapp.ui.server.MAGIC_ROSTER_SLIDER_TRACK_TAG
import com.dalrerex.scheduleapp.ui.server.ServerRoute
import com.dalrerex.scheduleapp.ui.server.ServerViewModel
import com.dalrerex.scheduleapp.ui.server.buildDeviceStatsCollector
import com.journeyapps.barcodescanner.ScanContract
import com.google.zxing.client.android.Intents
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.androidkeystore.AndroidKeyStoreStandIn
import stubs.scheduleserver.ScheduleServerStub
import stubs.vendorsite.STORE_PASSWORD
import stubs.vendorsite.VendorSite

/** The Import tab's server part (ServerRoute) against the schedule-server and vendor-site stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the whole screen is laid out without scrolling.
@Config(qualifiers = "w411dp-h1400dp")
class ServerRouteTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val temp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so every use goes to the one lazily made Servers shared by all tests in the class.
     */
    private val stub get() = servers.stub
    private val revisions get() = servers.revisions

    /** Answers the system pickers (QR scanner, create-document) the screen launches. */
    private var pickerAnswer: (ActivityResultContract<*, *>) -> Intent? = { null }
    /**
     * Set by onContinueToMyPdfs; openedRoster below is set by onOpenRoster.
     */
    private var continued = false
    private var openedRoster = false

    @Before
    fun setUp() {
        // Installed before anything in the test builds a KeystoreTokenStore.
        AndroidKeyStoreStandIn.install()
        // Points the JVM's default trust store at the shared one, so clients built with defaults,
        // as in pairDirectly, accept the stub's certificate.
        servers.trust()
    }

    @After
    fun tearDown() {
        // Only the share test sets the proxy, and clearing it keeps later tests from sending HTTPS
        // through the vendor site.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    @Test
    fun typedPairingRefusesThenPairsReportsAndUnpairs() {
        // Taken before pairing, since the stub is shared across the class and may already hold
        // reports from other tests.
        val reportsBefore = stub.deviceStatsReports.size
        show()
        click(R.string.server_pair_manually)
        // Only the URL is filled, so the first attempt must be refused for missing fields.
        field(R.string.server_base_url_label).performTextInput(stub.baseUrl)
        click(R.string.server_pair_button)
        waitForText(R.string.server_msg_pair_missing_fields)
        field(R.string.server_pairing_code_label).performTextInput("WRONG")
        field(R.string.server_device_label_label).performTextInput("Test phone")
        click(R.string.server_pair_button)
        waitForText(R.string.server_msg_pair_invalid_code)
        field(R.string.server_pairing_code_label).performTextReplacement("GOODCODE")
        click(R.string.server_pair_button)
        // The paired message is formatted with the exact base URL that was typed.
        waitForText(context.getString(R.string.server_paired_with, stub.baseUrl))
        // Pairing through the UI must store the typed device label alongside the token.
        assertEquals("Test phone", KeystoreTokenStore(context).read()!!.deviceLabel)
        // The device stats report follows pairing without any further action, so the count only
        // has to grow.
        waitFor { stub.deviceStatsReports.size > reportsBefore }

        // Unpair asks for confirmation, and both clicks are needed before the token is removed.
        click(R.string.server_unpair)
        click(R.string.server_unpair_confirm_button)
        waitForText(R.string.server_not_paired)
        assertNull(KeystoreTokenStore(context).read())
    }

    @Test
    fun scannedPairingCodeFillsTheFields() {
        // Only the scanner contract gets a result; any other picker is cancelled.
        pickerAnswer = { contract ->
            if (contract is ScanContract) Intent().putExtra(Intents.Scan.RESULT, stub.pairingPayload) else null
        }
        show()
        click(R.string.server_scan_qr)
        waitForText(R.string.server_msg_qr_scanned_ok)
        // The and-matchers pick the editable fields holding the scanned values, not labels showing
        // the same text.
        rule.onNode(hasSetTextAction() and hasText(stub.baseUrl)).assertExists()
        rule.onNode(hasSetTextAction() and hasText("GOODCODE")).assertExists()
    }

    @Test
    fun listsDownloadsSavesAndContinues() {
        val saved = ByteArrayOutputStream()
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fschedule.pdf")
        // The shadow content resolver sends anything written to this uri into saved, so the saved
        // bytes can be compared.
        shadowOf(context.contentResolver).registerOutputStream(document, saved)
        // Every picker, the create-document one included, answers with this uri.
        pickerAnswer = { Intent().setData(document) }
        // Already paired, so the screen starts in its paired state and can list files at once.
        pairDirectly()
        show()
        click(R.string.server_check_files)
        waitForText(context.getString(R.string.server_revision_month, "2026-12"))
        click(R.string.server_revision_download)
        waitForText(R.string.server_revision_continue_to_my_pdfs)
        // The download stores the revision in revision_store before the continue button appears.
        assertNotNull(FileRevisionStore(File(context.filesDir, "revision_store")).get("2026-12-a"))

        click(R.string.server_revision_save_to_downloads)
        waitForText(R.string.server_msg_pdf_save_ok)
        // The saved bytes must equal the server's PDF exactly.
        assertArrayEquals(File(revisions, "2026-12-a/schedule-2026-12.pdf").readBytes(), saved.toByteArray())
        click(R.string.server_revision_continue_to_my_pdfs)
        assertTrue(continued)
    }

    @Test
    fun tamperedDownloadIsRefused() {
        pairDirectly()
        // Changed after the server indexed it, so the bytes no longer match the listed hash.
        val pdf = File(revisions, "2026-12-a/schedule-2026-12.pdf")
        val original = pdf.readBytes()
        pdf.appendText("%tampered")
        // The finally block restores the file, because the revisions copy is shared with every
        // later test in the class.
        try {
            show()
            click(R.string.server_check_files)
            click(R.string.server_revision_download)
            waitForText(R.string.server_msg_verify_integrity)
            rule.onNodeWithText(context.getString(R.string.server_revision_retry)).assertExists()
            // A refused download leaves nothing in the revision store.
            assertNull(FileRevisionStore(File(context.filesDir, "revision_store")).get("2026-12-a"))
        } finally {
            pdf.writeBytes(original)
        }
    }

    @Test
    fun aListingThatReturnsAfterUnpairIsDropped() {
        pairDirectly()
        val client = KtorScheduleApiClient()
        var listed = false
        // Delegates everything to the real client and only records when a listing call has
        // returned.
        val api = object : ScheduleApiClient by client {
            override suspend fun listRevisions(baseUrl: ServerBaseUrl, token: String) =
                client.listRevisions(baseUrl, token).also { listed = true }
        }
        // Unconfined runs the coroutine on the calling thread until its first suspension, so the
        // listing is in flight when unpair() is called.
        val model = ServerViewModel(
            api, KeystoreTokenStore(context), FileRevisionStore(File(context.filesDir, "revision_store")),
            buildDeviceStatsCollector(context), Dispatchers.Unconfined,
        )
        model.checkFilesOnServer()
        model.unpair()
        waitFor { listed }
        // The late listing result must not move discovery out of Idle after unpair.
        assertEquals(DiscoveryUiState.Idle, model.uiState.value.discovery)
    }

    @Test
    fun magicRosterActivatesANameInTheScheduleAndRefusesOneThatIsNot() {
        pairDirectly()
        show()
        // A name not in the revision makes the roster refuse and activate nothing.
        field(R.string.magic_roster_name_label).performTextInput("Nobody Here")
        slide()
        waitForText(R.string.magic_roster_msg_person_not_found)
        assertTrue(FileActiveScheduleStore(File(context.filesDir, "active_schedule")).getAll().isEmpty())

        // The lower-case name must still match an employee in the revision, whose id becomes the
        // active one.
        field(R.string.magic_roster_name_label).performTextReplacement("anna berg")
        slide()
        // The longer timeout covers the work the slide starts before the success text shows.
        waitForText(context.getString(R.string.magic_roster_success, "Anna Berg", "2026-12"), 20_000)
        val active = FileActiveScheduleStore(File(context.filesDir, "active_schedule")).getAll().single()
        assertEquals("2026-12-a" to "E001", active.revisionId to active.employeeId)
        click(R.string.magic_roster_open_now_only_action)
        waitFor { openedRoster }
    }

    @Test
    fun shareDialogShowsTheQrImageAndCopiesTheLink() {
        // These proxy settings send HTTPS requests through the VendorSite port, so the share
        // dialog's requests reach it.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", servers.vendor.port.toString())
        show()
        click(R.string.server_share_qr_button)
        waitFor {
            rule.onAllNodesWithContentDescription(context.getString(R.string.server_share_qr_dialog_title))
                .fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription(context.getString(R.string.server_share_qr_link_copy)).performClick()
        // The copy is confirmed by a toast, which ShadowToast records.
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.server_share_qr_link_copied) }
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(context.getString(R.string.server_share_qr_link_url), clip.getItemAt(0).text.toString())
    }

    // --- helpers ---------------------------------------------------------------------------------

    private fun show() {
        // Each launch is answered at once from pickerAnswer: a non-null Intent gives RESULT_OK
        // with that data, and null gives RESULT_CANCELED.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?,
            ) {
                val data = pickerAnswer(contract)
                dispatchResult(requestCode, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
        }
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }
        // autoAdvance is turned off before setContent so the endless animations cannot keep the
        // rule from going idle; settle() then moves the clock 100 ms at a time.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                ServerRoute(
                    onContinueToMyPdfs = { continued = true },
                    onOpenRoster = { openedRoster = true },
                )
            }
        }
    }

    /** Pairs through the API, as an earlier session would have, and keeps the result in the token store. */
    private fun pairDirectly() {
        val base = ServerBaseUrl.parse(stub.baseUrl)!!
        val paired = KtorScheduleApiClient().use { runBlocking { it.pair(base, "GOODCODE", "Test phone") } }
        // On a Network outcome the failure message is the cause's stack trace; on any other
        // failure it is the outcome itself.
        check(paired is ApiOutcome.Success) { (paired as? ApiOutcome.Network)?.cause?.stackTraceToString() ?: "$paired" }
        val dto = paired.value
        // Saving the pairing in the token store means show() starts already paired.
        KeystoreTokenStore(context).save(PairedServer(base, dto.device_id, dto.device_label, dto.access_token))
    }

    private fun field(labelRes: Int): SemanticsNodeInteraction {
        val matcher = hasSetTextAction() and hasText(context.getString(labelRes))
        // Waits first, since a field may appear only after a state change.
        waitFor { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }

    private fun click(textRes: Int) {
        waitForText(textRes)
        // Finds the button by the resource's string, so the test follows whatever text the
        // resources hold.
        rule.onNodeWithText(context.getString(textRes)).performClick()
        // Settling after each click lets the resulting state show before the next step looks for
        // nodes.
        settle()
    }

    private fun settle() {
        // Moves the clock 100 ms of frames, then waitForIdle, which can return because the clock
        // no longer advances on its own.
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
    }

    private fun waitForText(textRes: Int) = waitForText(context.getString(textRes))

    private fun waitForText(text: String, timeoutMillis: Long = 15_000) =
        waitFor(timeoutMillis) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The magic roster's particle canvases animate for ever, so the test clock is advanced by hand
     * (autoAdvance is off) while network and disk work finish on their own threads.
     */
    private fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        // The timeout runs on the wall clock because background work runs in real time, not on the
        // compose clock.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            settle()
            if (condition()) return
            // check throws IllegalStateException with "timed out", which ends the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short real sleep gives other threads time between polls.
            Thread.sleep(20)
        }
    }

    private fun slide() {
        settle()
        // The swipe spans the track's full width from the thumb's centre, enough to carry the
        // thumb to the end whatever the screen width.
        val width = rule.onNodeWithTag(MAGIC_ROSTER_SLIDER_TRACK_TAG).fetchSemanticsNode().size.width
        rule.onNodeWithTag(MAGIC_ROSTER_SLIDER_THUMB_TAG).performTouchInput {
            swipeRight(startX = centerX, endX = centerX + width, durationMillis = 600)
        }
        settle()
    }

    /** One schedule-server and one vendor-site stand-in for the whole class, trusted through one store. */
    private class Servers {
        /**
         * A temp directory of its own, outside the TemporaryFolder rule, because Servers outlives
         * any single test.
         */
        private val dir: File = Files.createTempDirectory("server-route-test").toFile()
        /**
         * A copy, so tests can change or delete files without touching
         * stubs/scheduleserver/revisions.
         */
        val revisions = File(dir, "revisions").also { File("stubs/scheduleserver/revisions").copyRecursively(it) }
        val stub = ScheduleServerStub(revisions, pairingCode = "GOODCODE")
        val vendor = VendorSite(File("stubs/vendorsite/site"), File(dir, "vendor-keys"))

        init {
            // The stub's certificate is added to the vendor trust store, so one store trusts both
            // servers.
            stub.addCertificateTo(vendor.trustStore, STORE_PASSWORD)
        }

        fun trust() {
            // JVM-wide properties that the default SSL context reads; nothing in this class clears
            // them.
            System.setProperty("javax.net.ssl.trustStore", vendor.trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    private companion object {
        /**
         * Made on first use and kept in the companion, so the servers start once per class and are
         * never closed here.
         */
        val servers by lazy { Servers() }
    }
}
