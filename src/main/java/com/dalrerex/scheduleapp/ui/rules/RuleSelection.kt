/*
 * Declares four fixed constants; their declaration order sets each ordinal and compareTo order.
 */
package com.dalrerex.scheduleapp.ui.rules

enum class RuleSelection { OFF, DAY, NIGHT, TRAINING }
