/*
 * Helpers that step a paused Compose clock one frame at a time until a condition holds. The
 * condition is checked after each frame, with a 25 ms pause between checks.
 */
package com.dalrerex.scheduleapp.shell

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/*
 * The Import tab's gold-particle canvas asks for a frame on every frame, so Compose never turns
 * idle on its own: tests that show it set mainClock.autoAdvance = false and step the clock here.
 */

fun ComposeTestRule.stepUntil(what: String, condition: () -> Boolean) {
    repeat(400) {
        mainClock.advanceTimeByFrame()
        if (condition()) return
        Thread.sleep(25)
    }
    // After 400 frames the helper fails with the given description instead of waiting forever.
    throw AssertionError("Timed out waiting for $what")
}

fun ComposeTestRule.stepUntilText(text: String) =
    stepUntil(text) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
