/*
 * Offers two ways to present a feature that is turned off: a modal dialog with enable and not-now
 * buttons, and an inline card with a turn-on button. Both take string resource ids for title and
 * body and resolve them during composition. Every action leaves through the caller's callbacks,
 * and no state is held here.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun FeatureGateDialog(
    titleRes: Int,
    bodyRes: Int,
    onEnable: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onEnable, content = gateDialogEnableLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = gateDialogNotNowLabel)
        },
        title = { Text(stringResource(titleRes)) },
        text = { Text(stringResource(bodyRes)) },
    )
}

@Composable
fun FeatureGatePlaceholder(
    titleRes: Int,
    bodyRes: Int,
    onTurnOn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before fillMaxWidth, so the card always spans the available
    // width.
    Card(modifier = modifier.fillMaxWidth()) {
        // The padding starts from a fresh Modifier, so the caller's modifiers affect only the card
        // and not its contents.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(bodyRes),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The gap before the button is 12dp, wider than the 8dp gap between title and body.
            Spacer(Modifier.height(12.dp))
            Button(onClick = onTurnOn, content = gatePlaceholderTurnOnLabel)
        }
    }
}
