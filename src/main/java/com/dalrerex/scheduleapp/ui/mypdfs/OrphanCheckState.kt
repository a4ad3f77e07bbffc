/*
 * Closed set of orphan-check states, where only Error carries a MyPdfsMessage payload.
 */
package com.dalrerex.scheduleapp.ui.mypdfs

sealed interface OrphanCheckState {
    data object Idle : OrphanCheckState

    data object Checking : OrphanCheckState

    data object Checked : OrphanCheckState

    data object NotPaired : OrphanCheckState

    data class Error(val message: MyPdfsMessage) : OrphanCheckState
}
