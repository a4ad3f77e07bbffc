package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared day-correction panel.
 *
 * Offers three ways to fix (or deliberately confirm) a day: (1) confirm the day as-is,
 * (2) tap one of the known vocabulary values, or (3) type the value directly.
 *
 * @property headline intro line shown above the actions.
 * @property confirmLabel label for the "this day is fine as-is" action.
 * @property vocabularyValues known valid values to jump to in one tap; blank renders as [blankLabel].
 * @property highlightedValue the vocabulary value to emphasize, if any; rendered as a filled button
 *   while the other values are outlined.
 * @property blankLabel display string for a blank (non-duty) value.
 * @property freeText current free-text input; owned by the parent.
 * @property onConfirm confirm the day as-is.
 * @property onSelectVocabularyValue commits the tapped known value in one step.
 * @property onFreeTextChanged free-text input edits.
 * @property onSubmitFreeText commit whatever is in free text.
 * @property onCancel dismiss with no change.
 */
@Composable
fun DayCorrectionPanel(
    headline: String,
    confirmLabel: String,
    vocabularyValues: List<String>,
    freeText: String,
    onConfirm: () -> Unit,
    onSelectVocabularyValue: (String) -> Unit,
    onFreeTextChanged: (String) -> Unit,
    onSubmitFreeText: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    highlightedValue: String? = null,
    blankLabel: String = "BLANK",
) {
    Column(
        modifier = modifier
            .padding(top = 8.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(headline, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onConfirm, modifier = Modifier.padding(top = 4.dp)) {
            Text(confirmLabel)
        }
        // With an empty vocabulary the prompt and button row are hidden entirely, while confirm,
        // free text and cancel always remain.
        if (vocabularyValues.isNotEmpty()) {
            Text(
                "Or choose the correct value:",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // Horizontally scrollable so the whole vocabulary fits on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Matched by plain equality, so a null highlightedValue highlights nothing, a
                // blank highlight matches blank entries, and duplicate values are all highlighted.
                vocabularyValues.forEach { value ->
                    if (value == highlightedValue) {
                        Button(onClick = { onSelectVocabularyValue(value) }, modifier = Modifier.padding(end = 4.dp)) {
                            // Whitespace-only values show blankLabel, but the callback still
                            // receives the raw value, never the label.
                            Text(if (value.isBlank()) blankLabel else value)
                        }
                    } else {
                        OutlinedButton(onClick = { onSelectVocabularyValue(value) }, modifier = Modifier.padding(end = 4.dp)) {
                            Text(if (value.isBlank()) blankLabel else value)
                        }
                    }
                }
            }
        }
        Text(
            "Or enter the correct value:",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Controlled field: edits show only once the parent feeds onFreeTextChanged back into
            // freeText. weight(1f) gives it the width left after the spacer and the Use button.
            OutlinedTextField(
                value = freeText,
                onValueChange = onFreeTextChanged,
                modifier = Modifier.weight(1f),
                label = { Text("e.g. \"5,500 tons\"") },
            )
            Spacer(Modifier.width(8.dp))
            // Passes no text; the parent submits its own freeText, and empty input is not blocked
            // here.
            Button(onClick = onSubmitFreeText) { Text("Use") }
        }
        // Only reports the dismissal; freeText is left for the parent to clear or keep.
        OutlinedButton(onClick = onCancel, modifier = Modifier.padding(top = 8.dp)) { Text("Cancel") }
    }
}
