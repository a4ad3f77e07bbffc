package com.dalrerex.scheduleapp.ui.manualentry

import com.dalrerex.scheduleapp.domain.revision.PersonSwitchDroppedSlot

/**
 * Pending confirmation for a person-switch activation, listing the slots that would be dropped.
 */
data class ManualEntryPendingPersonSwitchActivation(
    val droppedSlots: List<PersonSwitchDroppedSlot>,
)
