/*
 * Holds the My PDFs screen state: a nullable status, one nullable message, and a separate nullable
 * slot for the pending delete and for each kind of pending activation.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatus

data class MyPdfsUiState(
    val status: MyPdfsStatus? = null,
    val pendingDelete: PendingDelete? = null,
    val pendingThirdMonthActivation: PendingThirdMonthActivation? = null,
    val pendingPastMonthActivation: PendingPastMonthActivation? = null,
    val pendingPersonSwitchActivation: PendingPersonSwitchActivation? = null,
    val message: MyPdfsMessage? = null,
)
