package com.dalrerex.scheduleapp.domain.toolbox

/** Which shift-pointer edge a wake fired for. */
enum class ShiftPointerWakeReason {
    /**
     * reasonFor maps SHIFT_END_REQUEST_CODE here and NEXT_START_REQUEST_CODE to NEXT_START.
     */
    SHIFT_END,
    NEXT_START
}
