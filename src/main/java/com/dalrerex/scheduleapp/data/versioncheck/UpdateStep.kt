package com.dalrerex.scheduleapp.data.versioncheck

/**
 * One row in the update download checklist.
 *
 * @param key Step identity.
 * @param status Current status of the step.
 */
data class UpdateStep(
    val key: UpdateStepKey,
    val status: UpdateStepStatus,
)
