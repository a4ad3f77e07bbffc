/*
 * Shows a form for typing one employee's monthly roster by hand, and reports a finished save back
 * to navigation. ManualEntryRoute builds the ViewModel over file stores in the app's files
 * directory, collects its state and fires onSaved once a save is reported. ManualEntryScreen draws
 * everything from ManualEntryUiState and sends each gesture to a ViewModel method, so the state
 * comes back only through the next emission. The screen keeps only two pieces of its own: a rules
 * dictionary read at first composition and the day cells built from the state. Three confirmation
 * dialogs appear while the state carries pending activation info, and their buttons call the
 * matching confirm or cancel methods.
 */
package com.dalrerex.scheduleapp.ui.manualentry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.ui.summary.MonthGrid
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Full month name then four-digit year. The locale is fixed to English, so the header does not
 * follow the device language.
 */
private val PERIOD_HEADER_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

/**
 * Route for the manual roster editor. Builds the ViewModel over the app's file-backed stores,
 * keyed by revision and employee.
 *
 * [onSaved] fires once the state reports a successful save.
 */
@Composable
fun ManualEntryRoute(
    modifier: Modifier = Modifier,
    revisionId: String? = null,
    employeeId: String? = null,
    onSaved: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val dataChangeTrigger = rememberScheduleDataChangeTrigger()
    // A null id is turned into the text "null", so opening with no ids gives the key "null/null".
    // Each distinct revision and employee pair gets its own ViewModel instance in the same owner.
    val navEntryKey = "$revisionId/$employeeId"
    // The factory, with its stores, is rebuilt only when revisionId or employeeId changes. It
    // keeps the trigger captured in the composition that built it.
    val factory = remember(revisionId, employeeId) {
        ManualEntryViewModel.Factory(
            revisionStore = FileRevisionStore(File(applicationContext.filesDir, "revision_store")),
            overlayStore = FileReviewOverlayStore(File(applicationContext.filesDir, "review_overlay")),
            activeScheduleStore = FileActiveScheduleStore(File(applicationContext.filesDir, "active_schedule")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(applicationContext.filesDir, "effective_schedule")),
            rulesDictionaryStore = FileRulesDictionaryStore(File(applicationContext.filesDir, "rules_dictionary.json")),
            identityStore = FileEmployeeIdentityStore(File(applicationContext.filesDir, "identity.json")),
            scheduleDataChangeTrigger = dataChangeTrigger,
            dualMonthPreferencesStore = FileDualMonthPreferencesStore(File(applicationContext.filesDir, "dual_month_preferences.json")),
            existingRevisionId = revisionId,
            existingEmployeeId = employeeId,
        )
    }
    // The owner returns any ViewModel it already holds under this key, so the factory is used only
    // the first time a key is seen. A rebuilt factory never replaces an existing instance with the
    // same key.
    val viewModel: ManualEntryViewModel = viewModel(key = navEntryKey, factory = factory)
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect restarts whenever saved changes and also runs on first composition, so the if
    // stops a false value from navigating. If this composable leaves and re-enters composition
    // while saved is still true, onSaved runs again.
    LaunchedEffect(state.saved) {
        if (state.saved) {
            onSaved()
        }
    }

    ManualEntryScreen(
        state = state,
        viewModel = viewModel,
        modifier = modifier,
        onBack = onBack,
    )
}

@Composable
fun ManualEntryScreen(
    state: ManualEntryUiState,
    viewModel: ManualEntryViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // Dictionary for the grid's meaning legend, read once and kept for this composition.
    val rulesDictionary = remember {
        // Built over the same rules_dictionary.json file that the route's factory hands to the
        // ViewModel, so the legend and the ViewModel read one file.
        FileRulesDictionaryStore(
            File(context.applicationContext.filesDir, "rules_dictionary.json"),
        ).get()
    }

    // The whole editor, month grid included, scrolls as one column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Text("Back")
            }
            Text(text = "Manual Roster Editor", style = MaterialTheme.typography.headlineMedium)
        }
        Text(
            text = "No source PDF — type in the month's schedule by hand: " +
                "1) type the employee's name, 2) enter NORM hours, 3) fill every day with one value first, " +
                "4) then tap cells to change them individually.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )

        // A load error is shown as text only; every field and button below stays usable.
        if (state.loadError != null) {
            Text(
                text = state.loadError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Period selector: step one month at a time. The forward arrow disables once the
        // period has reached the next calendar month.
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no lower bound here, so the back arrow is always enabled.
            IconButton(onClick = { viewModel.onPeriodStepped(-1) }) {
                Text("‹")
            }
            Text(
                text = state.period.format(PERIOD_HEADER_FORMAT),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // Trace: when the period is the current month, it is less than next month, so the
            // arrow is enabled. One step makes the period equal to next month, the comparison is
            // false, and the arrow disables. YearMonth.now() reads the system clock on each
            // recomposition.
            IconButton(
                onClick = { viewModel.onPeriodStepped(1) },
                enabled = state.period < YearMonth.now().plusMonths(1),
            ) {
                Text("›")
            }
        }

        // The field shows only what the state holds, so a keystroke appears after the ViewModel
        // emits it back.
        OutlinedTextField(
            value = state.employeeDisplayName,
            onValueChange = { viewModel.onEmployeeNameChanged(it) },
            label = { Text("Employee name") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )

        // The raw text is kept as typed. The label lists the accepted formats, but this screen
        // does not check them.
        OutlinedTextField(
            value = state.normRawValue,
            onValueChange = { viewModel.onNormChanged(it) },
            label = { Text("NORM hours (e.g. 88:00 HH:MM or 88.5 decimal)") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )

        // Fill-all: one value applied to every day of the month in a single gesture.
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This value stays separate from the day values until the Fill all button is pressed.
            OutlinedTextField(
                value = state.fillAllValue,
                onValueChange = { viewModel.onFillAllValueChanged(it) },
                label = { Text("Fill all V1 calendar days with…") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // This one call fills the month's days, so it can overwrite values already set on
            // single cells.
            Button(
                onClick = { viewModel.onFillAllApplied() },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Fill all")
            }
        }

        // Armed painter: palette chips and the free-text field arm a value; the armed chip is
        // shown as a filled button, the others as outlined ones.
        Text(
            text = "Painting with: ${state.armedValue.ifBlank { "OFF" }} — tap a cell to apply it, tap again to undo",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 12.dp),
        )
        // The chips scroll sideways, so a long palette does not wrap or push the layout wider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(top = 4.dp),
        ) {
            // A chip is filled only when its text equals armedValue exactly. A blank palette entry
            // is labelled OFF. Tapping the already armed chip sends the same value again.
            state.paletteValues.forEach { value ->
                val isArmed = value == state.armedValue
                if (isArmed) {
                    Button(
                        onClick = { viewModel.onChipArmed(value) },
                        modifier = Modifier.padding(end = 4.dp),
                    ) { Text(value.ifBlank { "OFF" }) }
                } else {
                    OutlinedButton(
                        onClick = { viewModel.onChipArmed(value) },
                        modifier = Modifier.padding(end = 4.dp),
                    ) { Text(value.ifBlank { "OFF" }) }
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arming waits for the Arm button. Typing alone never changes armedValue.
            OutlinedTextField(
                value = state.freeTextInput,
                onValueChange = { viewModel.onFreeTextInputChanged(it) },
                label = { Text("Type a value to arm (any code or OFF)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { viewModel.onFreeTextArmed() },
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Arm") }
        }

        // The cells are rebuilt only when period or dayValues change. There is one cell per day:
        // 1..lengthOfMonth gives 28 to 31 cells. A day missing from dayValues shows an empty
        // value. Every cell gets the same PREPARED_CONFIRMED provenance and a short English
        // weekday label.
        val days = remember(state.period, state.dayValues) {
            (1..state.period.lengthOfMonth()).map { dayNumber ->
                val date = state.period.atDay(dayNumber)
                ApprovedDayCell(
                    date = date,
                    dayOfMonth = dayNumber,
                    weekdayLabel = date.dayOfWeek.getDisplayName(
                        java.time.format.TextStyle.SHORT,
                        Locale.ENGLISH,
                    ),
                    acceptedValue = state.dayValues[date].orEmpty(),
                    provenance = DayCellProvenance.PREPARED_CONFIRMED,
                )
            }
        }
        // Whatever MonthGrid passes for a tapped day goes straight to the ViewModel. What the tap
        // does depends on the armed value.
        MonthGrid(
            days = days,
            rulesDictionary = rulesDictionary,
            modifier = Modifier.padding(top = 8.dp),
            onDayTapped = { viewModel.onDayTapped(it) },
        )

        // The save error sits just above the buttons, so it shows near the action that caused it.
        if (state.saveError != null) {
            Text(
                text = state.saveError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled while saving, so a second save cannot start while one is
            // running.
            Button(
                onClick = { viewModel.onSave() },
                enabled = !state.saving,
            ) {
                // Edit mode saves changes to the viewed period; add mode saves and activates.
                Text(if (state.isEditMode) "Save changes" else "Save and activate")
            }
            // Cancel also locks while saving, so the user cannot leave mid-save through this
            // button. The route's onBack is the only way out.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.padding(start = 8.dp),
                enabled = !state.saving,
            ) { Text("Cancel") }
            // The spinner shows only for as long as saving is true.
            if (state.saving) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .width(20.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }

    // The dialogs sit outside the scrolling column. Each shows while its pending field is
    // non-null. Dismissing it, by a tap outside or the back gesture, calls the same method as
    // Cancel.
    state.pendingThirdMonthActivation?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.onDropNextCancelled() },
            confirmButton = {
                Button(onClick = { viewModel.onDropNextConfirmed() }) {
                    Text("Replace")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { viewModel.onDropNextCancelled() }) { Text("Cancel") }
            },
            title = { Text("Replace upcoming month?") },
            text = {
                Text(
                    "The app keeps only the current month and one upcoming month — " +
                        "the previously-confirmed upcoming month (${info.droppedPeriod}) will be dropped.",
                )
            },
        )
    }

    // This is shown when the state marks the period being activated as past. Confirming goes ahead
    // through the ViewModel; cancelling drops the request.
    state.pendingPastMonthActivation?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.onPastMonthActivationCancelled() },
            confirmButton = {
                Button(onClick = { viewModel.onPastMonthActivationConfirmed() }) { Text("Activate anyway") }
            },
            dismissButton = {
                OutlinedButton(onClick = { viewModel.onPastMonthActivationCancelled() }) { Text("Cancel") }
            },
            title = { Text("Activate a past month?") },
            text = {
                Text("${info.period} is already in the past. You can still activate it — continue anyway?")
            },
        )
    }

    // With two or more dropped slots, the message names the first two periods; any further slots
    // are not named. With fewer than two, it names only the first.
    state.pendingPersonSwitchActivation?.let { info ->
        val message = if (info.droppedSlots.size >= 2) {
            "This schedule is for a different person than the one currently active. Activating it " +
                "will discard BOTH your active schedules — ${info.droppedSlots[0].period} and " +
                "${info.droppedSlots[1].period} (and any edits made to either) — since the app " +
                "only tracks one person at a time."
        } else {
            // With an empty list the period falls back to an empty string, and the sentence then
            // shows no period at all.
            val period = info.droppedSlots.firstOrNull()?.period
                ?: ""
            "This schedule is for a different person than the one currently active. Activating it " +
                "will discard your active $period schedule (and any edits made to it)."
        }
        // Confirming here lets the ViewModel discard the listed active schedules and activate this
        // one. Cancel and dismiss both call the cancel method.
        AlertDialog(
            onDismissRequest = { viewModel.onPersonSwitchCancelled() },
            confirmButton = {
                Button(onClick = { viewModel.onPersonSwitchConfirmed() }) { Text("Discard and activate") }
            },
            dismissButton = {
                OutlinedButton(onClick = { viewModel.onPersonSwitchCancelled() }) { Text("Cancel") }
            },
            title = { Text("Switch person?") },
            text = { Text(message) },
        )
    }
}
