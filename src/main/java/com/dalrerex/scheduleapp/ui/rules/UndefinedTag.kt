/*
 * Draws a small badge whose text comes from a resource, using the theme's error-container colours
 * so it stands apart from ordinary labels.
 */
package com.dalrerex.scheduleapp.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrerex.scheduleapp.R

/** Marks a code that no rule defines yet. */
@Composable
internal fun UndefinedTag() {
    // The background is applied before the padding, so the rounded fill covers the 4 dp side
    // padding as well as the text.
    Text(
        text = stringResource(R.string.rules_undefined_tag),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp),
    )
}
