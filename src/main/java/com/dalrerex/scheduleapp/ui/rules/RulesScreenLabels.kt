/*
 * Holds the fixed pieces of the rules screen as shared composable lambdas: the read-only list of
 * built-in OFF mappings, holiday and network field labels, icons with their accessibility text,
 * dialog button labels, and a slot wrapper around UndefinedTag. Callers pass these values straight
 * into Material slots, so each lambda's receiver type decides where it fits. RowScope lambdas go
 * into button content, the ColumnScope one into a column, and plain ones into label, icon or
 * placeholder slots. Holiday and network texts come from string resources, while the rule, time
 * and search texts are literal strings.
 */
package com.dalrerex.scheduleapp.ui.rules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.rules.FIXED_OFF_CODES
import com.dalrerex.scheduleapp.domain.rules.WILDCARD_OFF_PREFIXES

/**
 * Each property is a lambda that captures no state, so one shared instance serves every call site
 * and recomposition instead of being rebuilt each time.
 */
internal object RulesScreenLabels {
  /**
   * The ColumnScope receiver means this can only be placed inside a Column-based slot. It stacks
   * every wildcard row first and every fixed-code row after them, in the order the two domain
   * collections yield them.
   */
  internal val systemRulesContent: @Composable ColumnScope.() -> Unit = @Composable {
    // A divider goes only between prefix rows, never above the first one. An empty
    // WILDCARD_OFF_PREFIXES draws nothing here.
    WILDCARD_OFF_PREFIXES.forEachIndexed { index, prefix ->
      if (index > 0) HorizontalDivider()
      // For a prefix "X" this shows "X* → OFF (any suffix, or none)", meaning any code starting
      // with X maps to OFF.
      val label = "$prefix* → OFF (any suffix, or none)"
      Text(
        text = label,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      )
    }
    // Every fixed-code row gets a divider above it, including the first. That divider separates it
    // from the last wildcard row, and it still appears when there are no prefixes.
    for (code in FIXED_OFF_CODES) {
      HorizontalDivider()
      Text(
        text = "$code → OFF",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      )
    }
  }

  /**
   * The RowScope receiver lets this fill a button's content slot, which lays its children out in a
   * row.
   */
  internal val resetHolidaysLabel: @Composable RowScope.() -> Unit = @Composable {
    // stringResource is read during composition, so the label follows the current locale and
    // configuration each time it recomposes.
    Text(text = stringResource(id = R.string.rules_holidays_reset_to_default))
  }

  /**
   * This is a plain () -> Unit with no receiver, so it fits an IconButton's content or a text
   * field's icon slot alike. The resource-backed description is what screen readers announce.
   */
  internal val deleteHolidayIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = stringResource(id = R.string.rules_holidays_delete_content_description),
    )
  }

  internal val holidayDateLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.rules_holidays_date_field_label))
  }

  internal val pickHolidayDateIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.CalendarMonth,
      contentDescription = stringResource(id = R.string.rules_holidays_pick_date_content_description),
    )
  }

  internal val holidayLabelFieldLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.rules_holidays_label_field_label))
  }

  internal val addHolidayIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = stringResource(id = R.string.rules_holidays_add_content_description),
    )
  }

  // Renders nothing.
  internal val emptyContent: @Composable () -> Unit = @Composable {
  }

  internal val ssidFieldLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.rules_toolbox_network_ssid_field_label))
  }

  internal val urlFieldLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.rules_toolbox_network_url_field_label))
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services announce
   * nothing for it.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Search,
      contentDescription = null,
    )
  }

  /**
   * From here on the texts are string literals rather than resources, so they stay the same
   * whatever the device language.
   */
  internal val searchCodesPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Search codes")
  }

  /**
   * ruleOkLabel and timesOkLabel, like the two Cancel labels below, draw identical text but are
   * separate instances, so one dialog's wording can change without touching the other.
   */
  internal val ruleOkLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "OK")
  }

  internal val ruleCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  internal val timesOkLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "OK")
  }

  internal val timesCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  /**
   * Shows a literal 0 with no unit; the "h" comes separately from hoursSuffix.
   */
  internal val hoursPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "0")
  }

  internal val hoursSuffix: @Composable () -> Unit = @Composable {
    Text(text = "h")
  }

  internal val startTimeLabel: @Composable () -> Unit = @Composable {
    Text(text = "Start")
  }

  /**
   * The start and end icons use the same image, so only these descriptions tell them apart for
   * accessibility.
   */
  internal val pickStartTimeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Schedule,
      contentDescription = "Pick start time",
    )
  }

  internal val endTimeLabel: @Composable () -> Unit = @Composable {
    Text(text = "End")
  }

  internal val pickEndTimeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Schedule,
      contentDescription = "Pick end time",
    )
  }

  internal val editLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Edit")
  }

  internal val resetToLinkedLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Reset to linked")
  }

  /**
   * Wraps the UndefinedTag function in a stored lambda, so the same instance can be handed to any
   * () -> Unit slot.
   */
  internal val undefinedTag: @Composable () -> Unit = @Composable {
    UndefinedTag()
  }
}
