/*
 * Declares two shift phases, CURRENT and LAST, with no further behavior.
 */
package com.dalrerex.scheduleapp.domain.toolbox

enum class ShiftPhase {
    CURRENT,
    LAST
}
