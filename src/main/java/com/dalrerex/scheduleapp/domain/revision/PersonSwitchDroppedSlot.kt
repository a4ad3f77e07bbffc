package com.dalrerex.scheduleapp.domain.revision

/** A slot dropped when switching person. */
data class PersonSwitchDroppedSlot(
    val revisionId: String,
    val employeeId: String,
    val period: String,
)
