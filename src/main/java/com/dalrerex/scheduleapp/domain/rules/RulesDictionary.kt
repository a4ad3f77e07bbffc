/*
 * Serializable StoredRule entries keyed by string, plus a set of undefined codes; both default to
 * empty.
 */
package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

@Serializable
data class RulesDictionary(
    val rules: Map<String, StoredRule> = emptyMap(),
    val undefinedCodes: Set<String> = emptySet()
)
