package com.dalrerex.scheduleapp.ui.mypdfs

/** Info needed to activate a newly captured 3rd month together with the revision it drops. */
data class PendingThirdMonthActivation(
    val revisionId: String,
    val employeeId: String,
    val droppedRevisionId: String,
    val droppedEmployeeId: String,
    val droppedPeriod: String
)
