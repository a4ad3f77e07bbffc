/*
 * Bundles what the rules screen shows into one immutable value: the domain settings plus an
 * expanded flag for each card.
 */
package com.dalrerex.scheduleapp.ui.rules

import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.holidays.PublicHolidays
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxNetworkSettings

/**
 * Every field has a default, so RulesUiState() gives default domain objects with all seven cards
 * collapsed; updates come from copy, which replaces the named fields and keeps the rest.
 */
data class RulesUiState(
    val dictionary: RulesDictionary = RulesDictionary(),
    val numericOverrides: NumericTimeOverrides = NumericTimeOverrides(),
    val fallbackAnchors: ShiftTypeAnchors = ShiftTypeAnchors(),
    val holidays: PublicHolidays = PublicHolidays(),
    val networkSettings: ToolboxNetworkSettings = ToolboxNetworkSettings(),
    val numericCodesCardExpanded: Boolean = false,
    val needsInputCardExpanded: Boolean = false,
    val codesCardExpanded: Boolean = false,
    val linkedCodesCardExpanded: Boolean = false,
    val systemRulesCardExpanded: Boolean = false,
    val holidaysCardExpanded: Boolean = false,
    val networkCardExpanded: Boolean = false
)
