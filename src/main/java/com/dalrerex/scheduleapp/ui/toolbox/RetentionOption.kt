/*
 * Four retention choices, in declaration order: NEVER, WEEKLY, MONTHLY and CUSTOM.
 */
package com.dalrerex.scheduleapp.ui.toolbox

internal enum class RetentionOption { NEVER, WEEKLY, MONTHLY, CUSTOM }
