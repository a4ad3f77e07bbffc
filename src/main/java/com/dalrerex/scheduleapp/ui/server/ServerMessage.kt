/*
 * Pairs a message key with an optional retry delay, which defaults to null.
 */
package com.dalrerex.scheduleapp.ui.server

data class ServerMessage(
    val key: ServerMessageKey,
    val retryAfterSeconds: Int? = null,
)
