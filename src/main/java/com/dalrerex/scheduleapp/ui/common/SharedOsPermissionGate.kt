package com.dalrerex.scheduleapp.ui.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.canScheduleExactAlarms

/**
 * The OS permissions alarms depend on: the exact-alarm flag, re-read on every resume (the user
 * grants it in system settings), the way to that settings page, and the notification request.
 */
@Composable
fun rememberSharedOsPermissionGateState(): SharedOsPermissionGateState {
    val context = LocalContext.current.applicationContext
    var canSchedule by remember { mutableStateOf(canScheduleExactAlarms(context)) }
    LifecycleResumeEffect(Unit) {
        canSchedule = canScheduleExactAlarms(context)
        onPauseOrDispose { }
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    return SharedOsPermissionGateState(
        canScheduleExactAlarms = canSchedule,
        onGrantExactAlarmPermission = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        },
        requestPermissionsIfNeeded = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                runCatching { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
        },
    )
}

/**
 * Asks once for the notification permission, and while exact alarms are not allowed shows a card
 * leading to the system page that grants them.
 */
@Composable
fun SharedOsPermissionGate(state: SharedOsPermissionGateState, modifier: Modifier = Modifier) {
    LaunchedEffect(Unit) { state.requestPermissionsIfNeeded() }
    if (state.canScheduleExactAlarms) return
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.permission_exact_alarm_message))
            Button(onClick = state.onGrantExactAlarmPermission) {
                Text(stringResource(R.string.permission_exact_alarm_grant))
            }
        }
    }
}
