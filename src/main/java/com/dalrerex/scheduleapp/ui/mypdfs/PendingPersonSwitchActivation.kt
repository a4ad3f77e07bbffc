package com.dalrerex.scheduleapp.ui.mypdfs

import com.dalrerex.scheduleapp.domain.revision.PersonSwitchDroppedSlot

/**
 * A person-switch activation awaiting confirmation; [droppedSlots] lists the slots it
 * would drop.
 */
data class PendingPersonSwitchActivation(
    val revisionId: String,
    val employeeId: String,
    val droppedSlots: List<PersonSwitchDroppedSlot>,
)
