package com.dalrerex.scheduleapp.ui.server

import kotlinx.coroutines.delay

/** Waits 140ms, then invokes onClick. */
internal suspend fun delayThenClick(onClick: () -> Unit) {
    // If the coroutine is cancelled during the delay, onClick never runs.
    delay(140)
    onClick()
}
