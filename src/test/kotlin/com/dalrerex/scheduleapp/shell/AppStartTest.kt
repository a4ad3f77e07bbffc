/*
 * Starts MainActivity the way a launcher, widget or notification would, with an optional route
 * extra, and checks which bottom-bar tab ends up selected. It also checks that every tab opens its
 * own screen, how gated tabs are drawn before and after they are enabled, and what happens to a
 * ringing notification. The Compose clock is paused and is stepped through the ComposeClock
 * helpers. Icon checks draw the window into a bitmap and read pixels from it, so they depend on
 * NATIVE graphics mode.
 */
package com.dalrerex.scheduleapp.shell

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.toolbox.ToolboxRingService
import com.dalrerex.scheduleapp.data.versioncheck.FileVersionCheckPreferencesStore
import com.dalrerex.scheduleapp.data.versioncheck.VersionCheckPreferences
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import java.io.File
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The app as the launcher (or a widget / notification) starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun noStartupUpdateCheck() {
        // The clock is stepped by hand from here on. Saving the update switch as off keeps
        // MainActivity from making a start-up update check, which StartupUpdateCheckTest shows it
        // makes when the switch is on.
        compose.mainClock.autoAdvance = false
        FileVersionCheckPreferencesStore(File(app.filesDir, "version_check_preferences.json"))
            .set(VersionCheckPreferences(checkForUpdatesEnabled = false))
    }

    /**
     * When route is non-null it travels under WIDGET_TARGET_ROUTE_EXTRA, the same extra that picks
     * the starting tab in the widget test below.
     */
    private fun launcherIntent(route: String? = null) = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .apply { route?.let { putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, it) } }

    /**
     * setup() takes the activity all the way to resumed and visible before the test inspects it.
     */
    private fun launch(route: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launcherIntent(route)).setup()

    /**
     * onNode needs exactly one match. Adding isSelectable keeps the match on the bottom-bar item
     * even when the screen body shows the same words.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    /**
     * Steps frames until a node with this label is both present and selected. It throws once
     * stepUntil reaches its limit.
     */
    private fun awaitSelected(label: String) = compose.stepUntil("$label selected") {
        compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withoutStoredScheduleOpensOnImportAndEachTabOpensItsScreen() {
        launch()
        awaitSelected("Import")
        // Reads the text of every selectable node in tree order, so the assertion fixes both which
        // tabs exist and the order they appear in.
        val labels = compose.onAllNodes(isSelectable()).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("Import", "My PDFs", "Schedule", "Rules", "Alarms", "Toolbox"), labels)
        // Import comes last in SCREEN_TEXTS, so the loop first leaves the starting tab and then
        // returns to it. Each screen text is matched as a substring.
        for ((label, screenText) in SCREEN_TEXTS) {
            tab(label).performClick()
            awaitSelected(label)
            compose.stepUntilText(screenText)
        }
    }

    @Test
    fun withAnActiveScheduleStoredOpensOnSchedule() {
        // An active schedule for the current month is stored before launch, and the test expects
        // the app to start on Schedule instead of Import.
        FileActiveScheduleStore(File(app.filesDir, "active_schedule")).set(
            ActiveSchedule(
                "rev-1", null, "hash", "emp-1", "Ann Example", YearMonth.now().toString(),
                System.currentTimeMillis(), ActivationSource.USER_REVIEWED,
            ),
        )
        launch()
        awaitSelected("Schedule")
    }

    @Test
    fun gatedTabsAreDimmedWhileLockedAndShowTheDotOnceUnlockedWithoutRestart() {
        val activity = launch().get()
        awaitSelected("Import")
        // Rules is the ungated reference. Each gated icon's darkest pixel must be more than 40
        // grey levels lighter: if the darkest pixel on Rules is 30, a gated icon passes only at 71
        // or above.
        val rules = tabIcon(activity, "Rules")
        for (gated in listOf("Alarms", "Toolbox")) {
            val icon = tabIcon(activity, gated)
            assertFalse(icon.hasDot)
            assertTrue("$gated dimmed", icon.darkest > rules.darkest + 40)
        }

        // Enable on the Toolbox screen unlocks only that tab. Returning to Import redraws the bar
        // in the same activity, so the dot and the normal shade must appear without a restart,
        // while Alarms stays dotless.
        tab("Toolbox").performClick()
        awaitSelected("Toolbox")
        compose.onNodeWithText("Enable").performClick()
        tab("Import").performClick()
        awaitSelected("Import")
        val toolbox = tabIcon(activity, "Toolbox")
        assertTrue(toolbox.hasDot)
        assertTrue(toolbox.darkest < rules.darkest + 40)
        assertFalse(tabIcon(activity, "Alarms").hasDot)
    }

    @Test
    fun widgetRouteOpensItsTabASecondIntentMovesOnAndStopRingOnOpenStopsTheRinging() {
        // The first intent's route selects Alarms. newIntent with a second route has to move the
        // same activity on to Toolbox.
        val controller = launch(route = "alarms")
        awaitSelected("Alarms")
        controller.newIntent(launcherIntent(route = "toolbox"))
        awaitSelected("Toolbox")

        // A notification is posted so that its removal can be seen. The shadow NotificationManager
        // keeps a record of everything posted to it.
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("ring", "ring", NotificationManager.IMPORTANCE_HIGH))
        notifications.notify(4301, NotificationCompat.Builder(app, "ring").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).build())
        // With the stop_ring_on_open extra, the test expects a DISMISS start of ToolboxRingService
        // and an empty notification list.
        controller.newIntent(launcherIntent().putExtra("stop_ring_on_open", true))
        val dismiss = shadowOf(app).nextStartedService
        assertEquals(ToolboxRingService::class.java.name, dismiss.component!!.className)
        assertEquals("com.dalrerex.scheduleapp.toolbox.action.DISMISS", dismiss.action)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    /**
     * hasDot is true when some pixel exactly equals GATE_DOT. darkest is the lowest grey level
     * found among the sampled pixels.
     */
    private class TabIcon(val hasDot: Boolean, val darkest: Int)

    /** The upper half of a bottom-bar item (its icon) as drawn in the window. */
    private fun tabIcon(activity: MainActivity, label: String): TabIcon {
        /**
         * The clock does not advance on its own, so five frames are stepped to let the bar finish
         * drawing its latest state before capture.
         */
        repeat(5) { compose.mainClock.advanceTimeByFrame() }
        val bounds = tab(label).fetchSemanticsNode().boundsInWindow
        val view = activity.window.decorView
        /**
         * The whole decor view is drawn at window size. Because boundsInWindow uses the same
         * coordinates, the tab's rectangle can be read straight out of the bitmap.
         */
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val width = bounds.width.toInt()
        val height = (bounds.height / 2).toInt()
        val pixels = IntArray(width * height)
        /**
         * A stride equal to width packs the copied rows one after another. Only the top half of
         * the item's height is copied.
         */
        bitmap.getPixels(pixels, 0, width, bounds.left.toInt(), bounds.top.toInt(), width, height)
        /**
         * The grey level is (3R + 6G + B) / 10 in integer math: white gives 255, black gives 0,
         * and pure red gives 765 / 10 = 76.
         */
        return TabIcon(
            hasDot = pixels.any { it == GATE_DOT },
            darkest = pixels.minOf { (Color.red(it) * 3 + Color.green(it) * 6 + Color.blue(it)) / 10 },
        )
    }

    private companion object {
        /**
         * A pixel must match this colour exactly for hasDot to be true.
         */
        val GATE_DOT = Color.rgb(0x2E, 0x7D, 0x32)
        /**
         * Each tab label is paired with a text its screen shows when nothing is stored. Import is
         * placed last so the loop ends on the starting tab.
         */
        val SCREEN_TEXTS = listOf(
            "My PDFs" to "No schedules are stored on this device yet.",
            "Schedule" to "No active schedule yet.",
            "Rules" to "Numeric codes",
            "Alarms" to "Turn on shift alarms?",
            "Toolbox" to "Turn on Toolbox?",
            "Import" to "Updates",
        )
    }
}
