package com.dalrerex.scheduleapp.data.toolbox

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

import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.toolbox.formatToolboxDate

/**
 * White text is set on each title Text explicitly so it stays readable on this red, which is not a
 * theme color.
 */
private val TOOLBOX_RED = Color(0xFFB71C1C)
private val TOOLBOX_ON_RED = Color(0xFFFFFFFF)

/**
 * Full-screen ring screen. Every action goes to the caller's callbacks, and it shows only the date
 * and whether this is an escalation.
 */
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
            // Escalations get their own title. The date line below is the same for both kinds.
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
            Text(
                text = formatToolboxDate(date),
                color = TOOLBOX_ON_RED,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(modifier = Modifier.height(32.dp))
            // Checked is the only filled button, which marks it as the primary action above
            // dismiss and snooze.
            Button(onClick = onChecked) {
                Text(stringResource(R.string.toolbox_ring_checked_label))
            }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(R.string.toolbox_ring_dismiss_label))
            }
            // Escalations cannot be snoozed
            if (!isEscalation) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(onClick = onSnooze) {
                    Text(stringResource(R.string.toolbox_ring_snooze_label))
                }
            }
        }
    }
}
