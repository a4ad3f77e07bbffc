/*
 * Holds a revision id and an employee id together as one plain value pair.
 */
package com.dalrerex.scheduleapp.domain.revision

data class RetiredSlot(
    val revisionId: String,
    val employeeId: String,
)
