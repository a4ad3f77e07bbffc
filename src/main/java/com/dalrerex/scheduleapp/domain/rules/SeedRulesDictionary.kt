/*
 * Builds the starting rules dictionary: seven exact codes with hours and a shift type, plus two
 * linked aliases. Each call to build creates a new dictionary.
 */
package com.dalrerex.scheduleapp.domain.rules

object SeedRulesDictionary {
    /**
     * Both alias targets, N and NN, are themselves defined here as exact rules.
     */
    fun build(): RulesDictionary = RulesDictionary(
        rules = mapOf(
            "LN" to StoredRule.Exact(value = RuleValue.Hours(12.0), shiftType = ShiftType.NIGHT),
            "LD" to StoredRule.Exact(value = RuleValue.Hours(12.0), shiftType = ShiftType.DAY),
            "TR" to StoredRule.Exact(value = RuleValue.Hours(8.0), shiftType = ShiftType.TRAINING),
            "N" to StoredRule.Exact(value = RuleValue.Hours(11.5), shiftType = ShiftType.NIGHT),
            "NN" to StoredRule.Exact(value = RuleValue.Hours(12.0), shiftType = ShiftType.NIGHT),
            "D" to StoredRule.Exact(value = RuleValue.Hours(12.0), shiftType = ShiftType.DAY),
            "TTP" to StoredRule.Exact(value = RuleValue.Hours(10.0), shiftType = ShiftType.DAY),
            "TTP*N" to StoredRule.LinkedAlias(targetCode = "N"),
            "TTP*NN" to StoredRule.LinkedAlias(targetCode = "NN"),
        ),
    )
}
