/*
 * Drives ToolboxScreen in Compose against the local HTTPS portal. The tests cover a confirmation,
 * copying the portal status into local history, a refused PIN and the Wi-Fi check. setUp sets the
 * default zone to the portal's zone, installs the key store, points the JVM trust properties at
 * the portal's trust store and saves network settings for a required SSID and the portal origin.
 * It also seeds day shifts and unlocks the tab, and tearDown restores the zone and trust
 * properties. Each test picks the connected SSID through the shadow Wi-Fi manager before showing
 * the screen.
 */
package com.dalrerex.scheduleapp.toolbox

import android.net.wifi.WifiManager
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.ui.toolbox.ToolboxScreen
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.androidkeystore.AndroidKeyStoreStandIn
import stubs.toolboxportal.ToolboxPortal

// The app's client takes the JVM's default trust, and Ktor's OkHttp engine keeps the first default it
// sees in a static. A configuration of its own gives this class a sandbox (and classes) of its own, so
// the trust store set below is the one that counts.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["stubs.toolboxportal"])
class ToolboxPortalScreenTest {
    /**
     * A new Compose host for every test; setContent may be called once per test.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * The zone of the portal's timestamps, which also becomes the device zone during the tests.
     */
    private val tallinn = ZoneId.of("Europe/Tallinn")
    private val portal = ToolboxPortal(listOf(ToolboxPortal.Account("L12", "1234", "Liis Tamm")))
    /**
     * Captured when the instance is constructed, before setUp changes it, so tearDown can put it
     * back.
     */
    private val savedZone = TimeZone.getDefault()
    private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    /**
     * Unset properties are recorded as null so that tearDown clears them instead of setting them.
     */
    private val savedTrust = trustProperties.associateWith { System.getProperty(it) }
    /**
     * The day of the seeded shift that the confirmed check is expected under.
     */
    private val yesterday get() = ToolboxFixtures.today.minusDays(1)

    @Before
    fun setUp() {
        // Portal times are Tallinn times; the schedule is read in the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone(tallinn))
        // Installed before the screen is shown in every test.
        AndroidKeyStoreStandIn.install()
        // The trust store path and type must be set before the app's client first creates its
        // engine.
        System.setProperty("javax.net.ssl.trustStore", portal.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The required SSID matches the one that connectTo sets in the passing tests, and the
        // required URL is the running portal.
        FileToolboxNetworkSettingsStore(File(ToolboxFixtures.filesDir, "toolbox_network_settings.json"))
            .set(ToolboxNetworkSettings(requiredSsid = "Hangar Guest", requiredUrl = portal.origin))
        // Gives shifts yesterday and tomorrow; the checks in these tests land on yesterday's row.
        ToolboxFixtures.activateDayShifts(-1, 1)
        // Default preferences, marked configured and unlocked so no gate dialog appears.
        ToolboxFixtures.unlock()
    }

    @After
    fun tearDown() {
        // The portal is closed before the properties are restored; null values are cleared rather
        // than written.
        portal.close()
        savedTrust.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        TimeZone.setDefault(savedZone)
    }

    private fun connectTo(ssid: String) {
        // Each call replaces the current connection, so a test can switch networks between steps.
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        shadowOf(ToolboxFixtures.context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /**
     * Wraps the screen in a registry owner that returns DeviceResults, so camera and permission
     * launches are answered.
     */
    private fun show() = rule.setContent {
        CompositionLocalProvider(
            LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = DeviceResults()
            },
        ) { ToolboxScreen(onNavigateToRules = {}) }
    }

    /**
     * A 15-second limit for network-backed steps; substring matching is optional.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Restricts the match to dialog nodes, because labels such as Confirm on portal appear both on
     * the tab and in its dialog.
     */
    private fun inDialog(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(isDialog()))
    private fun click(node: SemanticsNodeInteraction) {
        // Some dialog nodes have no scrolling parent.
        runCatching { node.performScrollTo() }
        // The click runs whether or not the scroll succeeded.
        node.performClick()
    }
    private fun clickInDialog(text: String) = click(inDialog(hasText(text)))
    /**
     * The opposite of inDialog: it matches only nodes outside any dialog.
     */
    private fun open(button: String) = click(rule.onNode(hasText(button) and !hasAnyAncestor(isDialog())))

    private fun signIn(pin: String) {
        // The ID is typed in lower case while the account is upper case, and the test expects
        // sign-in to succeed.
        inDialog(hasSetTextAction() and hasText("Mechanic ID")).performTextReplacement("l12")
        inDialog(hasSetTextAction() and hasText("PIN")).performTextReplacement(pin)
        clickInDialog("Save Mechanic ID and PIN")
    }

    @Test
    fun portalConfirmationShowsOnTheTrackedRowAndIsSavedToTheLog() {
        connectTo("Hangar Guest")
        show()
        waitFor("Confirm on portal")
        open("Confirm on portal")
        signIn("1234")
        clickInDialog("I agree with the Toolbox statement")
        clickInDialog("Confirm on portal")
        waitFor("Latest entry: Liis Tamm", substring = true)
        clickInDialog("Save to local history")
        waitFor("Saved to local history.")
        clickInDialog("Close")

        // After the dialog closes, the saved name appears on the tracked day's row.
        waitFor("· Liis Tamm", substring = true)
        // The stored check is keyed by yesterday's ISO date, the seeded shift before today.
        val check = ToolboxFixtures.checks.getLocal().checks.getValue(yesterday.toString())
        assertEquals("Liis Tamm", check.fullName)
    }

    @Test
    fun portalStatusShowsTheHistoryAndRewritesLocalChecks() {
        // Noon yesterday in the portal's zone; the device zone is the same, so the row shows
        // 12:00.
        portal.record("L12", ZonedDateTime.of(yesterday.atTime(12, 0), tallinn))
        connectTo("Hangar Guest")
        show()
        waitFor("Portal status")
        open("Portal status")
        signIn("1234")
        clickInDialog("Portal status")
        waitFor("Liis Tamm · ${formatToolboxDate(yesterday.toString())} 12:00")
        clickInDialog("Copy server rows to local history")
        // One seeded portal row produces one local update.
        waitFor("Local Toolbox history was updated from 1 server row(s).")
        assertEquals("Liis Tamm", ToolboxFixtures.checks.getLocal().checks.getValue(yesterday.toString()).fullName)
    }

    @Test
    fun wrongPinIsRefusedAndOffTheHangarWifiOnlyTheNetworkButtonsShow() {
        connectTo("Hangar Guest")
        show()
        waitFor("Confirm on portal")
        open("Confirm on portal")
        signIn("9999")
        clickInDialog("I agree with the Toolbox statement")
        clickInDialog("Confirm on portal")
        waitFor("Mechanic ID or PIN was rejected by the server.")
        // A refused confirmation stores nothing locally.
        assertTrue(ToolboxFixtures.checks.getLocal().checks.isEmpty())
        clickInDialog("Close")

        // Changes network while the screen stays shown, so the next opening re-checks the SSID.
        connectTo("Cafe")
        open("Confirm on portal")
        waitFor("Wrong Wi-Fi network. Connect to Hangar Guest and try again.")
        inDialog(hasText("Switch Wi-Fi network")).assertExists()
        // On the wrong network the sign-in fields are never offered.
        inDialog(hasText("Mechanic ID")).assertDoesNotExist()
        clickInDialog("Not now")
    }
}
