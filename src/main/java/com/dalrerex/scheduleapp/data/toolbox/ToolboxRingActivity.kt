package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalrerex.scheduleapp.MainActivity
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
        showOverLockScreenAndWakeDevice()

        // A missing date shows as empty in the UI. relayToService re-reads the raw extra, so the
        // service may receive null.
        val date = intent.getStringExtra(EXTRA_DATE).orEmpty()
        val isEscalation = intent.getBooleanExtra(EXTRA_IS_ESCALATION, false)

        setContent {
            ScheduleAppTheme {
                ToolboxRingContent(
                    date = date,
                    isEscalation = isEscalation,
                    onConfirm = { relayToService("com.dalrerex.scheduleapp.toolbox.action.DISMISS") },
                    onSnooze = { relayToService("com.dalrerex.scheduleapp.toolbox.action.SNOOZE") },
                    onTurnOffToday = ::openToolboxTab,
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun showOverLockScreenAndWakeDevice() {
        // API 27 and up use the activity methods. Older versions fall back to the deprecated
        // window flags.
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
        // Applied on every API level so the display stays lit while the ring screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun relayToService(action: String) {
        val date = intent.getStringExtra(EXTRA_DATE)
        startService(
            Intent(this, ToolboxRingService::class.java)
                .setAction(action)
                .putExtra("date", date),
        )
        // Finishing after relaying ensures the ring screen does not stay above the lockscreen.
        finish()
    }

    private fun openToolboxTab() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("widget_target_route", ScheduleAppDestination.Toolbox.route)
                .putExtra("stop_ring_on_open", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    companion object {
        private const val EXTRA_DATE = "date"
        private const val EXTRA_IS_ESCALATION = "is_escalation"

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
