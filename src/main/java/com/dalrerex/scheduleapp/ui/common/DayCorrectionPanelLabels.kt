/*
 * Compose slot lambdas labelling a day correction panel's value field and its save and cancel
 * buttons, using fixed literal text.
 */
package com.dalrerex.scheduleapp.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val dayCorrectionValueLabel: @Composable () -> Unit = { Text("Value") }

val dayCorrectionSaveLabel: @Composable RowScope.() -> Unit = { Text("Save") }

val dayCorrectionCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
