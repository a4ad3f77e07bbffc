/*
 * Hosts the Compose app root and passes each launching intent's requested route to it through
 * observable state. Both first launch and later intents go through the same two steps: read the
 * route extra, then stop a toolbox ring if the intent asks for it.
 */
package com.dalrerex.scheduleapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.dalrerex.scheduleapp.data.toolbox.TOOLBOX_EXTRA_STOP_RING_ON_OPEN
import com.dalrerex.scheduleapp.data.toolbox.ToolboxRingService
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppRoot
import com.dalrerex.scheduleapp.ui.theme.ScheduleAppTheme

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so a value set in onNewIntent recomposes ScheduleAppRoot without
     * recreating the activity. Null means no route was requested.
     */
    private val pendingWidgetRoute: MutableState<String?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra or a null intent yields null.
        pendingWidgetRoute.value = intent?.getStringExtra(WIDGET_TARGET_ROUTE_EXTRA)
        handleStopRingOnOpen(intent)

        setContent {
            ScheduleAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ScheduleAppRoot(pendingWidgetRoute = pendingWidgetRoute)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one, not the original
        // launch intent.
        setIntent(intent)
        // An intent without the extra sets this to null, which clears any earlier pending route.
        pendingWidgetRoute.value = intent.getStringExtra(WIDGET_TARGET_ROUTE_EXTRA)
        handleStopRingOnOpen(intent)
    }

    private fun handleStopRingOnOpen(intent: Intent?) {
        // Comparing to true covers both a null intent and a missing extra, which defaults to
        // false.
        if (intent?.getBooleanExtra(TOOLBOX_EXTRA_STOP_RING_ON_OPEN, false) == true) {
            ToolboxRingService.stopRingAndClearNotifications(this)
        }
    }

    companion object {
        const val WIDGET_TARGET_ROUTE_EXTRA = "widget_target_route"
    }
}
