/*
 * Shows the ring screen for a toolbox reminder and passes the user's choice on. An intent built by
 * intentFor carries the date and the escalation flag. onCreate reads both, lets the window appear
 * over the lock screen, and renders ToolboxRingContent, whose buttons call back into the activity.
 * Dismiss and snooze send the date to ToolboxRingService under the matching action. The checked
 * button opens MainActivity on the toolbox route, with a flag set to stop the ring.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppDestination
import com.dalrerex.scheduleapp.ui.theme.ScheduleAppTheme

/**
 * Full-screen ring UI. Shows above the lockscreen, wakes the device, and
 * offers three actions: dismiss, snooze, and opening the toolbox tab.
 * Dismiss and snooze are relayed to [ToolboxRingService] via a
 * startService intent.
 *
 * Every action calls `finish()` after it has been handled.
 */
class ToolboxRingActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window setup runs before setContent, so the lock-screen and wake settings are in place
        // before any content is drawn.
        showOverLockScreenAndWakeDevice()

        // A missing date extra becomes an empty string, used only for display. relayToService
        // re-reads the raw extra, so the service can still receive null.
        val date = intent.getStringExtra(EXTRA_DATE).orEmpty()
        // An absent extra means a normal ring, so the snooze button is shown.
        val isEscalation = intent.getBooleanExtra(EXTRA_IS_ESCALATION, false)

        setContent {
            ScheduleAppTheme {
                ToolboxRingContent(
                    date = date,
                    isEscalation = isEscalation,
                    onDismiss = { relayToService(TOOLBOX_ACTION_DISMISS) },
                    onSnooze = { relayToService(TOOLBOX_ACTION_SNOOZE) },
                    onChecked = ::openToolboxTab,
                )
            }
        }
    }

    /**
     * The older branch uses deprecated window flags, and the suppression covers them.
     */
    @Suppress("DEPRECATION")
    private fun showOverLockScreenAndWakeDevice() {
        // From API 27 the activity methods replace the window flags. The older branch also adds
        // FLAG_DISMISS_KEYGUARD, which the newer branch does not request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Added on every version, so the screen stays on for as long as this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The activity finishes right after starting the service, so what dismiss or snooze does next
     * is left entirely to ToolboxRingService.
     */
    private fun relayToService(action: String) {
        val date = intent.getStringExtra(EXTRA_DATE)
        // The key "date" is the same string as EXTRA_DATE.
        startService(
            Intent(this, ToolboxRingService::class.java)
                .setAction(action)
                .putExtra("date", date),
        )
        finish()
    }

    private fun openToolboxTab() {
        // The route and the stop-ring extra tell MainActivity what to do. No date is passed along.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("widget_target_route", ScheduleAppDestination.Toolbox.route)
                .putExtra(TOOLBOX_EXTRA_STOP_RING_ON_OPEN, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    companion object {
        private const val EXTRA_DATE = "date"
        private const val EXTRA_IS_ESCALATION = "is_escalation"

        /**
         * FLAG_ACTIVITY_NEW_TASK is required when the given Context is not an activity, for
         * example a service or a receiver.
         */
        fun intentFor(
            context: Context,
            date: String,
            isEscalation: Boolean = false,
        ): Intent = Intent(context, ToolboxRingActivity::class.java)
            .putExtra(EXTRA_DATE, date)
            .putExtra(EXTRA_IS_ESCALATION, isEscalation)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/**
 * These fixed colors ignore the theme, so the ring screen looks the same in light and dark mode.
 */
private val TOOLBOX_RED = Color(0xFFB71C1C)
private val TOOLBOX_ON_RED = Color(0xFFFFFFFF)

@Composable
private fun ToolboxRingContent(
    date: String,
    isEscalation: Boolean,
    onDismiss: () -> Unit,
    onSnooze: () -> Unit,
    onChecked: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = TOOLBOX_RED,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(
                    if (isEscalation) {
                        R.string.toolbox_escalation_notification_title
                    } else {
                        R.string.toolbox_ring_notification_title
                    },
                ),
                color = TOOLBOX_ON_RED,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // formatToolboxDate receives whatever date string arrived, including an empty one when
            // the extra was missing.
            Text(
                text = formatToolboxDate(date),
                color = TOOLBOX_ON_RED,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(modifier = Modifier.height(32.dp))
            // Checked is the only filled button, above the outlined dismiss and snooze buttons.
            Button(onClick = onChecked) {
                Text(stringResource(R.string.toolbox_ring_checked_label))
            }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(R.string.toolbox_ring_dismiss_label))
            }
            // Escalations cannot be snoozed
            if (!isEscalation) {
                // The spacer sits inside the condition, so hiding snooze leaves no trailing gap
                // below dismiss.
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(onClick = onSnooze) {
                    Text(stringResource(R.string.toolbox_ring_snooze_label))
                }
            }
        }
    }
}
