package com.dalrerex.scheduleapp.ui.salary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

internal object ComposableSingletons {
    // Shared, capture-free composable lambdas used by the salary calculator screen.
    internal object SalaryCalculatorScreenKt {
        /**
         * Composes nothing; a caller passing this gets an empty slot rather than a null one.
         */
        internal val `lambda$_428945141`: @Composable () -> Unit = {}

        internal val `lambda$1663729199`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.salary_calculator_reset_to_defaults))
        }

        /**
         * Same text as the lambda above, kept as a separate instance, so changing one label does
         * not change the other.
         */
        internal val `lambda$1896872036`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.salary_calculator_reset_to_defaults))
        }

        internal val `lambda$1530033966`: @Composable () -> Unit = {}

        /**
         * The content description comes from a string resource, so screen readers announce the
         * icon in the current locale.
         */
        internal val `lambda$2069727398`: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Info,
                contentDescription = stringResource(R.string.salary_payslip_info_content_description),
                tint = ResultCardInk
            )
        }

        internal val `lambda$_1211142915`: @Composable () -> Unit = {
            Text(text = stringResource(R.string.salary_payslip_info_title))
        }

        /**
         * The RowScope receiver lets this fill a Row-based content slot.
         */
        internal val `lambda$1772315281`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.salary_payslip_info_ok))
        }
    }
}
