/*
 * Renders the Rules tab. RulesScreen builds a RulesViewModel over file stores, refreshes it on
 * entry and lays out collapsible cards from its uiState. Whether a card is open is part of that
 * state and is toggled through view model calls. The editors inside each card keep typed text
 * locally and call a view model setter on OK; the new state flowing back then reseeds the rows and
 * editors. Code descriptions and shift times are computed on each draw from the dictionary, the
 * numeric overrides and the fallback anchors.
 */
package com.dalrerex.scheduleapp.ui.rules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.data.alarms.FileShiftTypeAnchorStore
import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RuleValue
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import com.dalrerex.scheduleapp.ui.common.rememberScheduleDataChangeTrigger
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/** The Rules tab: how each schedule code counts, its shift times, public holidays and the toolbox network. */
@Composable
fun RulesScreen(modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    val trigger = rememberScheduleDataChangeTrigger()
    // Remembered without keys, so the stores and factory are built once each time the screen
    // enters composition. viewModel only calls the factory when no RulesViewModel exists yet in
    // the current owner.
    val factory = remember {
        val filesDir = appContext.filesDir
        // Uses the same rules_dictionary.json, effective_schedule and revision_store paths as the
        // revision review route, so rule edits made here reach the files that route reads.
        rulesViewModelFactory(
            store = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json")),
            numericTimeOverridesStore = FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json")),
            shiftTypeAnchorStore = FileShiftTypeAnchorStore(File(filesDir, "shift_type_anchors.json")),
            effectiveScheduleStore = FileEffectiveScheduleStore(File(filesDir, "effective_schedule")),
            scheduleDataChangeTrigger = trigger,
            publicHolidaysStore = FilePublicHolidaysStore(
                File(filesDir, "public_holidays.json"),
                FileRevisionStore(File(filesDir, "revision_store")),
            ),
            networkSettingsStore = FileToolboxNetworkSettingsStore(File(filesDir, "toolbox_network_settings.json")),
        )
    }
    val viewModel: RulesViewModel = viewModel(factory = factory)
    // Re-read the stores each time the tab is shown, so codes and rules changed elsewhere count.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Collected only while the lifecycle is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Each callback object is remembered per view model, so the same instance is passed to the
    // cards on every recomposition.
    val onAddHoliday = remember(viewModel) { AddHolidayRef(viewModel) }
    val onResetHolidays = remember(viewModel) { ResetHolidaysRef(viewModel) }
    val onSetExactRule = remember(viewModel) { SetExactRuleRef(viewModel) }
    val onSetNetworkSettings = remember(viewModel) { SetNetworkSettingsRef(viewModel) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.destination_rules), style = MaterialTheme.typography.headlineMedium)

        // Each card's expanded flag comes from the UI state and is flipped by the matching
        // onToggle call on the view model.
        RulesCard(R.string.rules_card_numeric_codes, state.numericCodesCardExpanded, viewModel::onToggleNumericCodesCard) {
            // Codes sort by numeric value, reading a comma as a decimal point; a code that is not
            // a number sorts as 0.0. Example: "12", "7,5" and "8" come out as 7,5, 8, 12.
            val codes = state.numericOverrides.seenCodes.sortedBy { it.replace(',', '.').toDoubleOrNull() ?: 0.0 }
            codes.forEachIndexed { index, code ->
                if (index > 0) HorizontalDivider()
                CodeRow(code = code, state = state) {
                    // Numeric codes get only the time editor, and it saves through
                    // setNumericTimeOverride rather than setTimeOverride.
                    TimeOverrideEditor(
                        code = code,
                        state = state,
                        onSave = { start, end -> viewModel.setNumericTimeOverride(code, start, end) },
                    )
                }
            }
        }

        RulesCard(R.string.rules_card_needs_input, state.needsInputCardExpanded, viewModel::onToggleNeedsInputCard) {
            // Codes that already have a rule are left out, so a code disappears from this list
            // once its rule is saved and the new state arrives.
            val undefined = state.dictionary.undefinedCodes.filter { it !in state.dictionary.rules }.sorted()
            undefined.forEachIndexed { index, code ->
                if (index > 0) HorizontalDivider()
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(code, style = MaterialTheme.typography.titleSmall)
                        RulesScreenLabels.undefinedTag()
                    }
                    RuleEditor(onSave = { value, shiftType -> onSetExactRule(code, value, shiftType) })
                }
            }
        }

        RulesCard(R.string.rules_card_codes, state.codesCardExpanded, viewModel::onToggleCodesCard) {
            // The search text stays inside this card and is never sent to the view model.
            var query by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                leadingIcon = RulesScreenLabels.searchIcon,
                placeholder = RulesScreenLabels.searchCodesPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
            )
            // Only Exact rules are listed here; linked aliases have their own card. The query is
            // trimmed and matched anywhere in the code, ignoring case. A blank query matches every
            // code, because every string contains "".
            val exact = state.dictionary.rules
                .filter { (code, rule) -> rule is StoredRule.Exact && code.contains(query.trim(), ignoreCase = true) }
                .keys.sorted()
            exact.forEachIndexed { index, code ->
                if (index > 0) HorizontalDivider()
                CodeRow(code = code, state = state) {
                    RuleEditor(onSave = { value, shiftType -> onSetExactRule(code, value, shiftType) })
                    TimeOverrideEditor(
                        code = code,
                        state = state,
                        onSave = { start, end -> viewModel.setTimeOverride(code, start, end) },
                    )
                }
            }
        }

        RulesCard(R.string.rules_card_linked_codes, state.linkedCodesCardExpanded, viewModel::onToggleLinkedCodesCard) {
            // toSortedMap orders the aliases by code. The cast below always holds, because the
            // filter kept only LinkedAlias values.
            val linked = state.dictionary.rules.filterValues { it is StoredRule.LinkedAlias }.toSortedMap()
            linked.entries.forEachIndexed { index, (code, rule) ->
                val alias = rule as StoredRule.LinkedAlias
                if (index > 0) HorizontalDivider()
                CodeRow(code = code, state = state) {
                    Text(
                        stringResource(R.string.rules_linked_to, alias.targetCode),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // An alias without an override offers only Edit, which calls
                    // convertLinkedToIndependent. An alias with an override can change that
                    // override through setLinkedOverride or go back to its target through
                    // resetToLinked.
                    if (alias.override == null) {
                        OutlinedButton(
                            onClick = { viewModel.convertLinkedToIndependent(code) },
                            content = RulesScreenLabels.editLabel,
                        )
                    } else {
                        RuleEditor(onSave = { value, shiftType -> viewModel.setLinkedOverride(code, value, shiftType) })
                        OutlinedButton(
                            onClick = { viewModel.resetToLinked(code) },
                            content = RulesScreenLabels.resetToLinkedLabel,
                        )
                    }
                    TimeOverrideEditor(
                        code = code,
                        state = state,
                        onSave = { start, end -> viewModel.setTimeOverride(code, start, end) },
                    )
                }
            }
        }

        // The system rules card takes nothing from state; its content is fixed.
        RulesCard(
            R.string.rules_card_system_rules,
            state.systemRulesCardExpanded,
            viewModel::onToggleSystemRulesCard,
            content = RulesScreenLabels.systemRulesContent,
        )

        // removeHoliday is passed as a method reference, while adding and resetting go through the
        // remembered callback objects.
        RulesCard(R.string.rules_card_holidays, state.holidaysCardExpanded, viewModel::onToggleHolidaysCard) {
            HolidaysContent(
                state = state,
                onAdd = onAddHoliday,
                onRemove = viewModel::removeHoliday,
                onReset = onResetHolidays,
            )
        }

        RulesCard(R.string.rules_card_toolbox_network, state.networkCardExpanded, viewModel::onToggleNetworkCard) {
            NetworkContent(state = state, onSave = onSetNetworkSettings)
        }
    }
}

/**
 * The title row calls onToggle when clicked. The content is composed only while the card is
 * expanded, so anything remembered inside it is discarded when the card collapses, such as an open
 * CodeRow or a half-filled RuleEditor.
 */
@Composable
private fun RulesCard(
    titleRes: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        if (expanded) Column(content = content)
    }
}

/** A code with what it counts as now; tapping it opens [editor]. */
@Composable
private fun CodeRow(code: String, state: RulesUiState, editor: @Composable ColumnScope.() -> Unit) {
    // Keyed by code, so when this position starts showing a different code, its editor starts
    // closed.
    var open by remember(code) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(code, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // describeCode runs again on every recomposition of the row, using the current state.
            Text(describeCode(code, state), style = MaterialTheme.typography.bodyMedium)
        }
        if (open) editor()
    }
}

/** "12.0 h NIGHT 20:00–08:30", "OFF" or "?" for a code under the current rules. */
private fun describeCode(code: String, state: RulesUiState): String =
    when (val resolved = resolveCode(code, state.dictionary)) {
        ResolvedValue.Off -> "OFF"
        ResolvedValue.Undefined -> "?"
        is ResolvedValue.Hours -> {
            // Only Hours codes look up an interval. The shift type name and the times are added
            // when present, and trim removes the trailing space left when both are missing.
            // Example: 7.5 hours with no type and no interval gives "7.5 h".
            val interval = ShiftTimes.resolveInterval(code, state.dictionary, state.numericOverrides, state.fallbackAnchors)
            val kind = resolved.shiftType?.name.orEmpty()
            val times = interval?.let { " ${it.start}–${it.end}" }.orEmpty()
            "${resolved.hours} h $kind$times".trim()
        }
    }

/** OFF / DAY / NIGHT / TRAINING with hours; OFF needs none. */
@Composable
private fun RuleEditor(onSave: (RuleValue, ShiftType?) -> Unit) {
    // Selection and hours are plain remembered state, so they reset whenever the editor leaves
    // composition, for example when its row or card closes.
    var selection by remember { mutableStateOf<RuleSelection?>(null) }
    var hours by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        RuleSelection.entries.forEach { option ->
            FilterChip(
                selected = selection == option,
                onClick = { selection = option },
                label = { Text(option.name) },
            )
        }
    }
    val chosen = selection
    // The hours field appears only for DAY, NIGHT and TRAINING.
    if (chosen != null && chosen != RuleSelection.OFF) {
        OutlinedTextField(
            value = hours,
            onValueChange = { hours = it },
            placeholder = RulesScreenLabels.hoursPlaceholder,
            suffix = RulesScreenLabels.hoursSuffix,
            singleLine = true,
        )
    }
    // A comma counts as a decimal point, and negative values are refused. Example: " 7,5 " gives
    // 7.5, while "-1" and "abc" give null.
    val parsedHours = hours.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0.0 }
    Row {
        // Enabled only for OFF, or for a chosen type with a non-null parsedHours; that is why the
        // !! below holds whenever the button can be pressed. After saving, the editor clears
        // itself for the next entry.
        TextButton(
            onClick = {
                when (chosen) {
                    RuleSelection.OFF -> onSave(RuleValue.Off, null)
                    RuleSelection.DAY -> onSave(RuleValue.Hours(parsedHours!!), ShiftType.DAY)
                    RuleSelection.NIGHT -> onSave(RuleValue.Hours(parsedHours!!), ShiftType.NIGHT)
                    RuleSelection.TRAINING -> onSave(RuleValue.Hours(parsedHours!!), ShiftType.TRAINING)
                    null -> Unit
                }
                selection = null
                hours = ""
            },
            enabled = chosen == RuleSelection.OFF || (chosen != null && parsedHours != null),
            content = RulesScreenLabels.ruleOkLabel,
        )
        // Only clears the local choice; nothing is saved.
        TextButton(
            onClick = { selection = null; hours = "" },
            content = RulesScreenLabels.ruleCancelLabel,
        )
    }
}

/** Start and end clock times ("HH:mm"), typed or picked, saved together. */
@Composable
private fun TimeOverrideEditor(code: String, state: RulesUiState, onSave: (String, String) -> Unit) {
    // Recomputed when the code or state changes. start and end are keyed on this interval, so a
    // new interval, for example after a save, replaces whatever was typed.
    val interval = remember(code, state) {
        ShiftTimes.resolveInterval(code, state.dictionary, state.numericOverrides, state.fallbackAnchors)
    }
    var start by remember(code, interval) { mutableStateOf(interval?.start?.toString().orEmpty()) }
    var end by remember(code, interval) { mutableStateOf(interval?.end?.toString().orEmpty()) }
    // null means no picker is open. The picker writes its result into the field it was opened for
    // and then closes.
    var picking by remember { mutableStateOf<Boolean?>(null) } // true = start, false = end
    Text(stringResource(R.string.rules_set_times), style = MaterialTheme.typography.labelMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = start,
            onValueChange = { start = it },
            label = RulesScreenLabels.startTimeLabel,
            trailingIcon = { IconButton(onClick = { picking = true }, content = RulesScreenLabels.pickStartTimeIcon) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
            value = end,
            onValueChange = { end = it },
            label = RulesScreenLabels.endTimeLabel,
            trailingIcon = { IconButton(onClick = { picking = false }, content = RulesScreenLabels.pickEndTimeIcon) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
    // OK is enabled only when both fields parse as a LocalTime. Example: "08:00" parses, but
    // "8:00" does not, because the hour needs two digits.
    val valid = start.toTimeOrNull() != null && end.toTimeOrNull() != null
    Row {
        TextButton(
            onClick = { onSave(start.trim(), end.trim()) },
            enabled = valid,
            content = RulesScreenLabels.timesOkLabel,
        )
        // Restores both fields to the currently resolved interval, or to empty if there is none;
        // nothing is saved.
        TextButton(
            onClick = {
                start = interval?.start?.toString().orEmpty()
                end = interval?.end?.toString().orEmpty()
            },
            content = RulesScreenLabels.timesCancelLabel,
        )
    }
    picking?.let { forStart ->
        val initial = (if (forStart) start else end).toTimeOrNull() ?: LocalTime.of(8, 0)
        TimePickDialog(
            initial = initial,
            onPicked = { picked ->
                if (forStart) start = picked.toString() else end = picked.toString()
                picking = null
            },
            onDismiss = { picking = null },
        )
    }
}

/**
 * Trims first, so surrounding spaces are allowed, and any parse failure becomes null instead of an
 * exception. ISO local times such as "20:00" or "20:00:30" are accepted.
 */
private fun String.toTimeOrNull(): LocalTime? = runCatching { LocalTime.parse(trim()) }.getOrNull()

/**
 * The picker always runs in 24-hour mode, and its hour and minute are read only when OK is
 * pressed, so the result always has zero seconds. Cancel and tapping outside call onDismiss
 * without a value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickDialog(initial: LocalTime, onPicked: (LocalTime) -> Unit, onDismiss: () -> Unit) {
    val pickerState = rememberTimePickerState(initialHour = initial.hour, initialMinute = initial.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPicked(LocalTime.of(pickerState.hour, pickerState.minute)) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimePicker(state = pickerState) },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysContent(
    state: RulesUiState,
    onAdd: (LocalDate, String) -> Unit,
    onRemove: (String) -> Unit,
    onReset: () -> Unit,
) {
    // Each saved holiday is listed with a delete button that passes its date string to onRemove.
    state.holidays.entries.forEach { entry ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${entry.date}  ${entry.label}", modifier = Modifier.weight(1f))
            IconButton(onClick = { onRemove(entry.date) }, content = RulesScreenLabels.deleteHolidayIcon)
        }
    }
    // The typed date and label survive configuration changes through rememberSaveable; the date
    // picker's open flag does not.
    var dateText by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    var pickingDate by remember { mutableStateOf(false) }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = dateText,
            onValueChange = { dateText = it },
            label = RulesScreenLabels.holidayDateLabel,
            trailingIcon = { IconButton(onClick = { pickingDate = true }, content = RulesScreenLabels.pickHolidayDateIcon) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                label = RulesScreenLabels.holidayLabelFieldLabel,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The date is parsed again on every recomposition and must be in ISO year-month-day
            // form with a two-digit month and day. Adding is enabled only when the date parses and
            // the label is not blank, and a successful add clears both fields.
            val date = runCatching { LocalDate.parse(dateText.trim()) }.getOrNull()
            IconButton(
                onClick = {
                    if (date != null) {
                        onAdd(date, label.trim())
                        dateText = ""
                        label = ""
                    }
                },
                enabled = date != null && label.isNotBlank(),
                content = RulesScreenLabels.addHolidayIcon,
            )
        }
        OutlinedButton(onClick = onReset, content = RulesScreenLabels.resetHolidaysLabel)
    }
    if (pickingDate) {
        // A fresh picker state is created each time the dialog opens, so it always starts with no
        // selection.
        val pickerState = rememberDatePickerState()
        // DatePicker reports the selected day as UTC midnight in milliseconds, so converting at
        // UTC gives back that same day in any device time zone. Pressing OK with nothing selected
        // just closes the dialog.
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        dateText = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }
                    pickingDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickingDate = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

@Composable
private fun NetworkContent(state: RulesUiState, onSave: (String, String) -> Unit) {
    // Both fields are reseeded from state.networkSettings whenever a different settings value
    // arrives, which replaces any unsaved typing; until then they keep what was typed.
    var ssid by remember(state.networkSettings) { mutableStateOf(state.networkSettings.requiredSsid) }
    var url by remember(state.networkSettings) { mutableStateOf(state.networkSettings.requiredUrl) }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = ssid,
            onValueChange = { ssid = it },
            label = RulesScreenLabels.ssidFieldLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = RulesScreenLabels.urlFieldLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Both values are trimmed and passed to onSave as they are, including blank ones.
        OutlinedButton(onClick = { onSave(ssid.trim(), url.trim()) }) {
            Text(stringResource(R.string.rules_save))
        }
    }
}
