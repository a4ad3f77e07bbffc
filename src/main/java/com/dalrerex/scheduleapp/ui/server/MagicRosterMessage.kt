/*
 * Pairs a message key with an optional retry delay in seconds.
 */
package com.dalrerex.scheduleapp.ui.server

data class MagicRosterMessage(
    val key: MagicRosterMessageKey,
    val retryAfterSeconds: Int? = null,
)
