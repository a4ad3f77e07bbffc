package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so kotlinx.serialization writes each rule with a type discriminator
 * naming its subclass.
 */
@Serializable
sealed interface StoredRule {
    @Serializable
    data class Exact(
        val value: RuleValue,
        val shiftType: ShiftType?,
        val startOverride: String? = null,
        val endOverride: String? = null
    ) : StoredRule

    /**
     * Points to another rule by targetCode; each other field is nullable and defaults to null, so
     * it can be left out.
     */
    @Serializable
    data class LinkedAlias(
        val targetCode: String,
        val override: RuleValue? = null,
        val shiftTypeOverride: ShiftType? = null,
        val startOverride: String? = null,
        val endOverride: String? = null
    ) : StoredRule
}
