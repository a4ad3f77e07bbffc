/*
 * A serializable rule value is either Off or a Double count of Hours.
 */
package com.dalrerex.scheduleapp.domain.rules

import kotlinx.serialization.Serializable

@Serializable
sealed interface RuleValue {
    @Serializable
    data object Off : RuleValue

    @Serializable
    data class Hours(val hours: Double) : RuleValue
}
