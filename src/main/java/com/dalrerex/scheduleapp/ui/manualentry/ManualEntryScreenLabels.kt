/*
 * Defines the icons and texts that the manual entry screen places into Material slots, each held
 * as a composable lambda in one object. Lambdas without a receiver fit icon, label and title
 * slots, and the RowScope ones fit button content.
 */
package com.dalrerex.scheduleapp.ui.manualentry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content shared by the manual entry screen.
internal object ManualEntryScreenLabels {
    /**
     * Each value is created once with the object, so callers pass the same lambda instance on
     * every recomposition instead of allocating a new one.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so back and previous still point toward
     * the start edge. The content descriptions are what screen readers announce.
     */
    val previousMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Previous month"
        )
    }

    /**
     * The forward arrow mirrors too, so "next month" always points toward the end edge.
     */
    val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Next month"
        )
    }

    /**
     * A plain () -> Unit fits the label slot of a text field.
     */
    val employeeNameLabel: @Composable () -> Unit = {
        Text(text = "Employee name")
    }

    /**
     * These texts are fixed English literals, not string resources, so they do not change with the
     * device language.
     */
    val normHoursLabel: @Composable () -> Unit = {
        Text(text = "NORM hours")
    }

    val fillEveryDayLabel: @Composable () -> Unit = {
        Text(text = "Fill every day with")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, where a plain () ->
     * Unit would not fit.
     */
    val applyButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Apply")
    }

    val paintValueLabel: @Composable () -> Unit = {
        Text(text = "Or type a value to paint with")
    }

    val setButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Set")
    }

    /**
     * Each dialog keeps its own Cancel label, so changing one wording leaves the others untouched.
     */
    val editCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }

    /**
     * Title of the replace-month dialog; its buttons are dropAndActivateButtonText and
     * replaceMonthCancelButtonText below.
     */
    val replaceMonthTitle: @Composable () -> Unit = {
        Text(text = "Replace upcoming month?")
    }

    val dropAndActivateButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Drop and activate")
    }

    val replaceMonthCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }

    /**
     * Paired with continueAnywayButtonText and monthEndedCancelButtonText.
     */
    val monthEndedTitle: @Composable () -> Unit = {
        Text(text = "This month has already ended")
    }

    /**
     * Each dialog also has its own confirm label, just as it has its own Cancel label.
     */
    val continueAnywayButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Continue anyway")
    }

    val monthEndedCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }

    /**
     * Paired with switchAndActivateButtonText and switchPersonCancelButtonText.
     */
    val switchPersonTitle: @Composable () -> Unit = {
        Text(text = "Switch to a different person?")
    }

    val switchAndActivateButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Switch and activate")
    }

    val switchPersonCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }
}
