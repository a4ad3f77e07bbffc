/*
 * Adapts RulesViewModel.setExactRule to a three-argument function object, passing code, value and
 * type through unchanged.
 */
package com.dalrerex.scheduleapp.ui.rules

import com.dalrerex.scheduleapp.domain.rules.RuleValue
import com.dalrerex.scheduleapp.domain.rules.ShiftType

internal class SetExactRuleRef(private val viewModel: RulesViewModel) : Function3<String, RuleValue, ShiftType?, Unit> {
    /**
     * A null type is forwarded as is.
     */
    override fun invoke(code: String, value: RuleValue, type: ShiftType?) =
        viewModel.setExactRule(code, value, type)
}
