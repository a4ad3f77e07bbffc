/*
 * Holds the fixed button labels and dialog texts of the revision review screen as composable
 * lambdas. RevisionReviewScreen passes them directly into button content, text field label and
 * dialog title slots. Most texts are literal English strings; only the drop-next labels look up
 * string resources, and they do so when they compose.
 */
package com.dalrerex.scheduleapp.ui.compare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalrerex.scheduleapp.R

/**
 * Shared composable lambdas for the button labels and dialog texts of the
 * revision review screen.
 */
internal object RevisionReviewScreenLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
     * straight in as button content. Holding them in an object keeps the same lambda instance
     * across recompositions.
     */
    val changePdfButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Change PDF")
    }
    /**
     * With no receiver, this fits slots such as a text field label or a dialog title.
     */
    val searchEmployeeNameLabel: @Composable () -> Unit = @Composable {
        Text("Search employee name")
    }
    val selectButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // Used by the Select button of each search result in ReviewSearchSection.
        Text("Select")
    }
    val changeEmployeeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // Used by the "Change employee" button next to the employee name in the comparing section.
        Text("Change employee")
    }
    val adjustDateHeaderCropLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Adjust date header crop")
    }
    val adjustEmployeeRowCropLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Adjust employee row crop")
    }
    val matchesPdfButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Matches PDF")
    }
    /**
     * Same text as changeEmployeeButtonLabel, but a separate instance.
     */
    val changeEmployeeRowLabel: @Composable RowScope.() -> Unit = @Composable {
        // This instance is the one used on the employee-data error screen.
        Text("Change employee")
    }
    val yesButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // Confirms the activation prompt, which calls onActivatePromptConfirmed.
        Text("Yes")
    }
    val notNowButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Not now")
    }
    val dropNextConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        // stringResource is composable, so the text is looked up each time the lambda composes,
        // not when the object is created.
        Text(stringResource(R.string.my_pdfs_drop_next_dialog_confirm))
    }
    val dropNextCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.my_pdfs_drop_next_dialog_cancel))
    }
    val cannotActivateScheduleText: @Composable () -> Unit = @Composable {
        // Has no receiver because it fills the title slot of the blocked-activation dialog.
        Text("Can't activate this schedule")
    }
    val okButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("OK")
    }
    val previewButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Preview")
    }
    val useCropButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Use this crop")
    }
    val backButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // Shared by the top Back button of the review screen and the Back button of the crop
        // section.
        Text("Back")
    }
    val usePermanentScheduleText: @Composable () -> Unit = @Composable {
        // Title of the activation prompt dialog.
        Text("Use as permanent schedule?")
    }
}
