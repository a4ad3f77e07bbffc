/*
 * Declares the read/write contract for numeric time overrides, with no storage format fixed here.
 */
package com.dalrerex.scheduleapp.data.rules

import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides

/**
 * Persists the user's [NumericTimeOverrides].
 */
interface NumericTimeOverridesStore {
    fun get(): NumericTimeOverrides
    fun set(overrides: NumericTimeOverrides)
}
