/*
 * Shows a modal alert for a DualMonthFallbackNotice whose body is its reason and consequence
 * joined by one space.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthFallbackNotice

@Composable
fun DualMonthFallbackNoticeDialog(
    notice: DualMonthFallbackNotice,
    onAcknowledge: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onAcknowledge,
        confirmButton = {
            TextButton(onClick = onAcknowledge, content = dualMonthFallbackDialogOkLabel)
        },
        title = dualMonthFallbackDialogTitle,
        text = {
            Text("${notice.reason} ${notice.consequence}")
        }
    )
}
