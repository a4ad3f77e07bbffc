/*
 * Launches the main activity in a 411×891 dp Robolectric window, waits until its start-up work
 * stops changing what is on screen, then prints every visible text and saves a PNG of the window.
 * start() drives the whole run. screenTexts and textsOf walk the Compose semantics tree to build a
 * list of texts. That list is both the signal that the screen has settled and the output that gets
 * printed.
 */
package com.dalrerex.scheduleapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test; normal runs skip it):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Droute=alarms]
 * Starts MainActivity with the launcher's intent (plus the extra widget_target_route when -Droute
 * is given), lets it settle, prints the texts on the screen and writes the window to
 * target/start-app.png. HTTPS to the vendor site goes to the stand-in on 127.0.0.1:8443
 * (stubs/vendorsite) unless -Dhttps.proxyHost/-Dhttps.proxyPort say otherwise.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Finds the build output folder by locating robolectric.properties on the test classpath and
     * going up two levels. The truststore and the screenshot are both placed relative to it. It
     * throws if the resource is absent.
     */
    private val buildDir = File(javaClass.classLoader!!.getResource("robolectric.properties")!!.toURI())
        .parentFile.parentFile

    @Test
    fun start() {
        // Proxy and truststore settings are filled in only when no https.proxyHost was given, so
        // an explicit -D setting always wins. Host, port, truststore path and password are set
        // together.
        if (System.getProperty("https.proxyHost") == null) {
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", "8443")
            System.setProperty("javax.net.ssl.trustStore", File(buildDir, "vendorsite/truststore.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
        val route = System.getProperty("route")
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        route?.let { intent.putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, it) }
        // With auto-advance off, Compose frames move only when the loop below steps mainClock.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Start-up work runs on IO threads; settled once the texts stop changing. The clock is
            // stepped by hand, as the Import tab's particle canvas never lets Compose turn idle.
            var texts = emptyList<String>()
            // The loop runs at most 40 rounds of 10 frames plus 250 ms of real time, so the
            // sleeping is capped at about 10 s. If it runs out, the last snapshot is still
            // printed.
            for (round in 0 until 40) {
                repeat(10) { compose.mainClock.advanceTimeByFrame() }
                Thread.sleep(250)
                val now = screenTexts()
                // Rounds 0 to 3 never end the loop, so at least five snapshots are taken. After
                // that, two identical snapshots in a row count as settled.
                if (round >= 4 && now == texts) break
                texts = now
            }
            texts.forEach(::println)
            // The route goes into the file name: -Droute=alarms gives start-app-alarms.png, and no
            // route gives start-app.png.
            val png = File(buildDir, "start-app${route?.let { "-$it" }.orEmpty()}.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Draws the decor view into an ARGB bitmap of its laid-out size, inside onActivity
                // so it runs on the activity's thread. A zero width or height would make
                // createBitmap throw.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }

    /**
     * Reads every root, so dialogs and popups are included. It uses the unmerged tree, so each
     * node's own text is listed once rather than merged into its parent's.
     */
    private fun screenTexts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::textsOf)

    /**
     * Walks depth-first in child order: a node's Text entries, then its EditableText, then its
     * descendants. A node with neither property adds nothing.
     */
    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            node.children.flatMap(::textsOf)
}
