/*
 * Supplies fixed composable slot contents for the salary calculator screen: empty mode icons for
 * the segmented buttons, the reset button texts, and the payslip info icon, title and OK text for
 * the info dialog. SalaryCalculatorScreen and its sections pass these directly as slot arguments,
 * and the icon tint comes from ResultCardInk so it matches the result card text.
 */
package com.dalrerex.scheduleapp.ui.salary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

internal object SalaryCalculatorLabels {
    // Shared, capture-free composable lambdas used by the salary calculator screen.
    /**
     * Composes nothing; a caller passing this gets an empty slot rather than a null one.
     */
    internal val mainModeIcon: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches OutlinedButton's content parameter, which is how the main
     * section uses it.
     */
    internal val mainResetButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.salary_calculator_reset_to_defaults))
    }

    /**
     * Same text as the lambda above, kept as a separate instance, so changing one label does
     * not change the other.
     */
    internal val secondaryResetButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.salary_calculator_reset_to_defaults))
    }

    /**
     * Also composes nothing, so both segmented buttons stay icon-less in the same way.
     */
    internal val secondaryModeIcon: @Composable () -> Unit = {}

    /**
     * The content description comes from a string resource, so screen readers announce the
     * icon in the current locale.
     */
    internal val payslipInfoIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Info,
            contentDescription = stringResource(R.string.salary_payslip_info_content_description),
            tint = ResultCardInk
        )
    }

    /**
     * A plain () -> Unit, matching AlertDialog's title slot.
     */
    internal val payslipInfoTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.salary_payslip_info_title))
    }

    /**
     * The RowScope receiver lets this fill a Row-based content slot.
     */
    internal val payslipInfoOkButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.salary_payslip_info_ok))
    }
}
