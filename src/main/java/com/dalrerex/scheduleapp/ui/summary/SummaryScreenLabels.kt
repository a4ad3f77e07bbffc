package com.dalrerex.scheduleapp.ui.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalrerex.scheduleapp.R

/**
 * Lambdas shared by the summary screen. As vals of an object, each is built once on first access
 * and reused everywhere. None captures outer state. String resources and theme colours are read
 * when a lambda runs, so locale or theme changes still show. Null content descriptions make those
 * two icons invisible to accessibility services.
 */
internal object SummaryScreenLabels {
    /** Settings icon of the open-my-PDFs action. */
    val openMyPdfsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.summary_open_my_pdfs),
        )
    }

    /** Label of the "Reset all local edits" text button. */
    val resetAllEditsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Reset all local edits")
    }

    /** Label of the salary calculator outlined button. */
    val openSalaryCalculatorButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.summary_open_salary_calculator))
    }

    /** Label of the not-verified chip. */
    val notVerifiedChipLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.summary_not_verified_chip))
    }

    /** Warning icon in the error colour. */
    val notVerifiedChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /** Label of the manually-entered chip. */
    val manuallyEnteredChipLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.summary_manually_entered_chip))
    }

    /** Edit icon in the on-surface-variant colour. */
    val manuallyEnteredChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
