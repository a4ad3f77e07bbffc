package com.dalrerex.scheduleapp.domain.revision

/**
 * Captured metadata of one slot at activation time: employee display name,
 * pay period and the raw norm value.
 */
data class ActivationSnapshot(
    val employeeDisplayName: String,
    val period: String,
    val normRawValue: String,
)
