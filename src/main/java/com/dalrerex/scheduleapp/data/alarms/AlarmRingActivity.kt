/*
 * Shows a full-screen alarm over the lock screen for one shift, identified by the date and
 * shift_type extras. The user's dismiss or snooze choice is forwarded to AlarmRingService as an
 * action intent that carries the same extras, and then the activity closes itself.
 */
package com.dalrerex.scheduleapp.data.alarms

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalrerex.scheduleapp.ui.theme.ScheduleAppTheme

class AlarmRingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreenAndWakeDevice()
        // orEmpty turns missing extras into empty strings, so the UI gets non-null text.
        val date = intent.getStringExtra("date").orEmpty()
        val shiftType = intent.getStringExtra("shift_type").orEmpty()

        setContent {
            ScheduleAppTheme {
                AlarmRingContent(
                    date = date,
                    shiftType = shiftType,
                    onDismiss = {
                        sendCommand("com.dalrerex.scheduleapp.alarms.action.DISMISS")
                        finish()
                    },
                    onSnooze = {
                        sendCommand("com.dalrerex.scheduleapp.alarms.action.SNOOZE")
                        finish()
                    },
                )
            }
        }
    }

    private fun showOverLockScreenAndWakeDevice() {
        // From API 27 the activity methods replace the deprecated window flags. Older versions
        // also dismiss a non-secure keyguard through FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // This is added on every API level, so the screen stays on while the alarm is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The extras are re-read from the launching intent rather than the trimmed values, so the
     * service receives them exactly as passed, null included.
     */
    private fun sendCommand(action: String) {
        startService(
            Intent(this, AlarmRingService::class.java)
                .setAction(action)
                .putExtra("date", intent.getStringExtra("date"))
                .putExtra("shift_type", intent.getStringExtra("shift_type")),
        )
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a service or receiver, which is not an activity, start this
         * screen.
         */
        fun intentFor(context: Context, date: String, shiftType: String): Intent =
            Intent(context, AlarmRingActivity::class.java)
                .putExtra("date", date)
                .putExtra("shift_type", shiftType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
